package com.dranofen.mobi360.data;

import com.dranofen.mobi360.AppController;

/**
 * Lifetime counters kept in AppController's stored values. Each reads as 0 until first saved.
 */
public class TransferStats {

    /**
     * Return the total quantity of sent data in bytes
     * @return Total quantity of sent data in bytes
     */
    public static long getSentBytes() {
        return AppController.instance.loadLong("sent_data_in_bytes", 0L);
    }

    /**
     * Add more a value of total sent data in bytes
     * @param value size to increase
     */
    public static void addSentBytes(long value) {
        // The value is added as given, so a negative value lowers the total.
        long now = AppController.instance.loadLong("sent_data_in_bytes", 0L);
        AppController.instance.saveLong("sent_data_in_bytes", now + value);
    }

    /**
     * Get the total quantity of received data in bytes.
     * @return Total quantity of received data in bytes.
     */
    public static long getReceivedBytes() {
        return AppController.instance.loadLong("received_data_in_bytes", 0L);
    }

    /**
     * Increase the total quantity of received data with a value
     * @param value Increment value
     */
    public static void addReceivedBytes(long value) {
        long now = AppController.instance.loadLong("received_data_in_bytes", 0L);
        AppController.instance.saveLong("received_data_in_bytes", now + value);
    }

    /**
     * Get the quantity of Transfer Tasks counted so far
     * @return Number of Transfer Tasks
     */
    public static int getTransferCount() {
        // Keep the key spelling "number_of_tranfer" as is, or existing counts read back as 0.
        return AppController.instance.loadInt("number_of_tranfer", 0);
    }

    /**
     * Increase the count of Transfer Tasks by 1
     */
    public static void incrementTransferCount() {
        // Must use the same key string as getTransferCount.
        int value = AppController.instance.loadInt("number_of_tranfer", 0);
        AppController.instance.saveInt("number_of_tranfer", value + 1);
    }

    /**
     * Get the quantity of connections counted so far
     * @return Number of connections
     */
    public static int getConnectionCount() {
        return AppController.instance.loadInt("number_of_connection", 0);
    }

    /**
     * Increase the count of connections by 1
     */
    public static void incrementConnectionCount() {
        int value = AppController.instance.loadInt("number_of_connection", 0);
        AppController.instance.saveInt("number_of_connection", value + 1);
    }

}
