/*
 * Extends the usbserial library's CDC-ACM driver so that reads on API 17 and above go through a
 * queued UsbRequest, with the parent's read used below that. The constructor chooses the read
 * path, open() picks the data interface and its read endpoint, and read() uses them, so open()
 * must run before read().
 */
package cn.quamerix.gpps.module.serialPort;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

public class CdcAcmSerialDriver extends com.hoho.android.usbserial.driver.CdcAcmSerialDriver {

    private UsbInterface mDataInterface;

    private UsbEndpoint mReadEndpoint;
    private final boolean mEnableAsyncReads;

    public CdcAcmSerialDriver(UsbDevice device, UsbDeviceConnection connection) throws Exception {
        super(device, connection);

        // The null check runs only after the parent constructor has already received the
        // connection.
        if (connection == null) {
            throw new Exception("connection cant be bull");
        }

        if (Build.VERSION.SDK_INT >= 17) {
            mEnableAsyncReads = true;
        } else {
            mEnableAsyncReads = false;
        }

    }

    @Override
    public void open() throws IOException {
        super.open();
        // Assumes the device has at least two interfaces and that the data interface has at least
        // two endpoints.
        mDataInterface = mDevice.getInterface(1);
        mReadEndpoint = mDataInterface.getEndpoint(1);
    }


    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        if (mEnableAsyncReads) {
            final UsbRequest request = new UsbRequest();
            try {
                request.initialize(mConnection, mReadEndpoint);
                final ByteBuffer buf = ByteBuffer.wrap(dest);
                // The buffer wraps dest, so received bytes land in the caller's array, and
                // requestWait blocks without using timeoutMillis.
                request.queue(buf, dest.length);

                final UsbRequest response = mConnection.requestWait();
                if (response == null) {
                    throw new IOException("Null response");
                }

                // After completion the buffer position is the received byte count; for example, 12
                // bytes received leaves position 12, so read returns 12.
                final int nread = buf.position();
                if (nread > 0) {
                    return nread;
                } else {
                    return 0;
                }
            } finally {
                // Runs on both return and exception, so each call's request is closed.
                request.close();
            }
        } else {
            return super.read(dest, timeoutMillis);
        }
    }
}
