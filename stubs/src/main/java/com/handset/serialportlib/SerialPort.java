/*
 * Stand-in for the device vendor's serial port library, which is not served here. It opens the
 * device path as one plain read/write file descriptor, so that a pseudo-terminal linked at that
 * path (socat) plays the sensor. The line settings are accepted and ignored.
 */
package com.handset.serialportlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {
    private final RandomAccessFile mFile;
    private final FileInputStream mInputStream;
    private final FileOutputStream mOutputStream;

    public SerialPort(File device, int baudrate, int parity, int dataBits, int stopBits, int flags)
            throws IOException {
        if (!device.exists()) {
            throw new IOException("no serial device at " + device.getPath());
        }
        mFile = new RandomAccessFile(device, "rw");
        mInputStream = new FileInputStream(mFile.getFD());
        mOutputStream = new FileOutputStream(mFile.getFD());
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    public void close() {
        try {
            mFile.close();
        } catch (IOException ignored) {
            // the descriptor is gone either way
        }
    }
}
