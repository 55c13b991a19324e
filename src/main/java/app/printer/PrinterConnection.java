package app.printer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.OutputStream;

public class PrinterConnection {
    public UsbDeviceConnection usbConnection = null;
    public UsbEndpoint         usbEndpoint   = null;
    public OutputStream        stream        = null;

    public PrinterConnection (UsbDeviceConnection connection, UsbEndpoint endpoint) {
        usbConnection = connection;
        usbEndpoint = endpoint;
    }

    public PrinterConnection (OutputStream outstream) {
        stream = outstream;
    }

    public void flush() {
        try {
            if (stream != null) {
                stream.flush();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void write (byte[] writeBytes) {
        try {
            if (stream != null) {
                stream.write(writeBytes);
            }
            else if (usbConnection != null && usbEndpoint != null) {
                // timeout in milliseconds
                usbConnection.bulkTransfer(usbEndpoint, writeBytes, writeBytes.length, 10000);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
