/*
 * Writes bytes into one file capped at a fixed size, wrapping back to offset 0 once the cap is
 * reached so the newest data overwrites the oldest. The RandomAccessFile handle is opened by open
 * or lazily by write, and writePosition tracks the logical offset so a reopened handle resumes
 * where writing stopped. Every method that touches the handle takes the write side of one fair
 * lock that is static, so all instances serialize against each other.
 */
package com.fendatro.logging;

import com.dranofen.mobi360.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CircularLogFile {
    private static final ReentrantReadWriteLock fileLock = new ReentrantReadWriteLock(true);

    /**
     * Cap in kilobytes; the byte limit is maxSizeKb * 1024, 5120 KB by default.
     */
    private long maxSizeKb = 5 * 1024;
    private File file = null;
    private String filePath = null;

    private RandomAccessFile randomAccessFile = null;
    /**
     * Logical next-write offset, kept below the byte limit by the modulo in write; used to
     * reposition a freshly opened handle.
     */
    private long writePosition = 0;

    public CircularLogFile(File newFile) {
        file = newFile;

        if(file != null) {
            filePath = file.getAbsolutePath();
        }

        Logger.debug("Circular mFile path: " + filePath);
        writePosition = 0;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * A positive writePosition moves the new handle there, so writing continues from the last
     * offset instead of overwriting from 0.
     */
    public void open() throws FileNotFoundException {
        try {
            fileLock.writeLock().lock();
            randomAccessFile = new RandomAccessFile(filePath, "rw");
            if (writePosition > 0) {
                try {
                    randomAccessFile.seek(writePosition);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            fileLock.writeLock().unlock();
        }
    }

    public boolean isOpen() {
        return randomAccessFile != null;
    }

    public void close() {
        try {
            fileLock.writeLock().lock();
            if(randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Nulling the handle makes isOpen false, which the logcat pump checks before each
                // write.
                randomAccessFile = null;
            }
        } finally {
            fileLock.writeLock().unlock();
        }
    }

    public void setMaxSizeKb(long size) {
        maxSizeKb = size;
    }

    public void write(byte[] data, int offset, int length) throws FileNotFoundException {
        try {
            fileLock.writeLock().lock();
            // When write opens the file itself it resets writePosition to 0, so data goes to the
            // start of the file.
            if(randomAccessFile == null) {
                randomAccessFile = new RandomAccessFile(filePath, "rw");
                writePosition = 0;
            }

            try {
                long writeStart = randomAccessFile.getFilePointer();
                // Example with a 10 KB cap (10240 bytes): pointer at 10200 and 100 bytes to write
                // gives remainingSpace 40; 40 bytes fill the end, the handle seeks to 0, the other
                // 60 go at the start, and writePosition becomes (10200 + 100) % 10240 = 60.
                if(writeStart + length <= maxSizeKb * 1024) {
                    randomAccessFile.write(data, offset, length);
                } else {
                    // fill up to the size limit, then wrap around to the start of the file
                    int remainingSpace = (int)(maxSizeKb * 1024 - writeStart);
                    randomAccessFile.write(data, offset, remainingSpace);
                    randomAccessFile.seek(0);
                    randomAccessFile.write(data, offset + remainingSpace, length - remainingSpace);
                }
                writePosition = (writePosition + length) % (maxSizeKb * 1024);
            } catch (IOException e) {
                e.printStackTrace();
                // After an I/O failure the handle is closed, reopened and moved back to the last
                // tracked offset, so the next write continues there.
                try {
                    randomAccessFile.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                randomAccessFile = new RandomAccessFile(filePath, "rw");
                if (writePosition > 0) {
                    try {
                        randomAccessFile.seek(writePosition);
                    } catch (IOException e1) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            fileLock.writeLock().unlock();
        }
    }

}
