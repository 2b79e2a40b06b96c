// Stand-in for the AOSP PBAP client android.bluetooth.client.pbap.BluetoothPbapClient, which is
// not served. Only the members BluetoothContactFragment calls and the handler events it handles.
// It opens an RFCOMM socket to the phone's PBAP server, writes one request line naming the phone
// book ("GET telecom/pb.vcf\r\n") and reads the vCards the phone sends back until the stream ends,
// parsing them with ez-vcard. (Real PBAP wraps this exchange in OBEX; the stand-in keeps only the
// request and the vCard text.)
package android.bluetooth.client.pbap;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import com.android.vcard.VCardEntry;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ezvcard.VCard;
import ezvcard.io.text.VCardReader;

public class BluetoothPbapClient {
    private static final String TAG = "BluetoothPbapClient";
    /** The PBAP server (PSE) service class. */
    private static final UUID PBAP_SERVER_UUID = UUID.fromString("0000112f-0000-1000-8000-00805f9b34fb");

    /** obj is the List of VCardEntry pulled. */
    public static final int EVENT_PULL_PHONE_BOOK_DONE = 2;
    /** arg1 is the number of entries. */
    public static final int EVENT_PULL_PHONE_BOOK_SIZE_DONE = 5;
    public static final int EVENT_SESSION_CONNECTED = 201;
    /** Sent on disconnect and when the phone cannot be reached or the pull fails. */
    public static final int EVENT_SESSION_DISCONNECTED = 202;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler handler;
    private volatile BluetoothSocket socket;

    public BluetoothPbapClient(BluetoothAdapter adapter, BluetoothDevice device, Handler handler) {
        this.adapter = adapter;
        this.device = device;
        this.handler = handler;
    }

    /** Connects on its own thread and reports EVENT_SESSION_CONNECTED or EVENT_SESSION_DISCONNECTED. */
    public void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A running discovery slows the connection down.
                    adapter.cancelDiscovery();
                    socket = device.createRfcommSocketToServiceRecord(PBAP_SERVER_UUID);
                    socket.connect();
                    Log.d(TAG, "Connected to " + device.getAddress());
                    handler.obtainMessage(EVENT_SESSION_CONNECTED).sendToTarget();
                } catch (IOException | SecurityException e) {
                    Log.e(TAG, "Connect to " + device.getAddress() + " failed", e);
                    disconnect();
                }
            }
        }, "RfcommConnectThread").start();
    }

    /**
     * Asks for the phone book at pbName (e.g. "telecom/pb.vcf") on its own thread, then reports
     * EVENT_PULL_PHONE_BOOK_SIZE_DONE and EVENT_PULL_PHONE_BOOK_DONE. Returns false when not connected.
     */
    public boolean pullPhoneBook(final String pbName) {
        final BluetoothSocket session = socket;
        if (session == null) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream out = session.getOutputStream();
                    out.write(("GET " + pbName + "\r\n").getBytes("UTF-8"));
                    out.flush();

                    List<VCardEntry> entries = new ArrayList<>();
                    VCardReader reader = new VCardReader(new InputStreamReader(session.getInputStream(), "UTF-8"));
                    VCard card;
                    while ((card = reader.readNext()) != null) {
                        entries.add(new VCardEntry(card));
                    }
                    Log.d(TAG, "Pulled " + entries.size() + " entries from " + pbName);
                    handler.obtainMessage(EVENT_PULL_PHONE_BOOK_SIZE_DONE, entries.size(), 0).sendToTarget();
                    handler.obtainMessage(EVENT_PULL_PHONE_BOOK_DONE, entries).sendToTarget();
                } catch (IOException e) {
                    Log.e(TAG, "Pull " + pbName + " failed", e);
                    disconnect();
                }
            }
        }, "BluetoothPbapSession").start();
        return true;
    }

    /** Closes the socket and reports EVENT_SESSION_DISCONNECTED. */
    public void disconnect() {
        BluetoothSocket session = socket;
        socket = null;
        if (session != null) {
            try {
                session.close();
            } catch (IOException e) {
                Log.e(TAG, "Close failed", e);
            }
        }
        handler.obtainMessage(EVENT_SESSION_DISCONNECTED).sendToTarget();
    }
}
