/*
 * Wraps one printer transport, either an OutputStream or a USB bulk endpoint, behind write and
 * flush. Errors never propagate: they are logged and recorded in failed, which this class never
 * clears, so a caller can check it once after sending a whole receipt.
 */
package app.printer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.OutputStream;

public class PrinterConnection {
    public UsbDeviceConnection usbConnection = null;
    public UsbEndpoint         usbEndpoint   = null;
    public OutputStream        stream        = null;
    public boolean             failed        = false;   // a write or flush did not reach the printer

    public PrinterConnection (UsbDeviceConnection connection, UsbEndpoint endpoint) {
        usbConnection = connection;
        usbEndpoint = endpoint;
    }

    public PrinterConnection (OutputStream outstream) {
        stream = outstream;
    }

    public void flush() {
        try {
            // A USB bulkTransfer completes inside write, so only the stream needs flushing.
            if (stream != null) {
                stream.flush();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }
    }

    public void write (byte[] writeBytes) {
        try {
            // The stream is used whenever one is set; USB only otherwise.
            if (stream != null) {
                stream.write(writeBytes);
            }
            else if (usbConnection != null && usbEndpoint != null) {
                // timeout in milliseconds; a failed or short transfer fails the receipt
                if (usbConnection.bulkTransfer(usbEndpoint, writeBytes, writeBytes.length, 10000) != writeBytes.length)
                    failed = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }
    }
}
