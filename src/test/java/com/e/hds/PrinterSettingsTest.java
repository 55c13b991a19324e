/*
 * Checks that the printer menu settings are saved and used for printing. The test builds two
 * bonded Bluetooth printers, a USB printer with permission granted, and a Wi-Fi printer stub. It
 * then sets the printer choice, the Wi-Fi address, the copy count and the voice announcement
 * through their menu dialogs. After resetting PrinterManager's statics it reloads the saved config
 * to prove each value was stored. One receipt must reach BT-2, Wi-Fi and USB twice each. A print
 * then fails once the USB end is gone. The closing steps cover cancelling the announcement dialog
 * and a Wi-Fi value without a port. The finally block always stops the Wi-Fi stub.
 */
package com.e.hds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.FutureTask;

import app.order2.OrderManager;
import app.printer.PrinterManager;
import stubs.WifiPrinterStub;

public class PrinterSettingsTest extends PrintingTestBase {
    /**
     * Creates a shadow Bluetooth device with the given address and a name that the printer
     * selection dialog lists.
     */
    static BluetoothDevice bonded(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    static int copies(byte[] received, String orderNo) {
        // Counts the receipts for an order by its order-number line; limit -1 keeps trailing empty
        // parts, so two copies split into 3 parts and give 2.
        return new String(received, GBK).split("单号：" + orderNo, -1).length - 1;
    }

    @Test
    public void menuSettingsAreSavedAndUsedForPrinting() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(List.of(
                bonded("00:11:22:33:44:01", "BT-1"), bonded("00:11:22:33:44:02", "BT-2"))));
        // a USB printer: interface class 7 with a bulk OUT endpoint, permission granted
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        // Endpoint address 0x01 has the direction bit clear, so it is an OUT endpoint; type 2 is
        // bulk, with 64-byte packets.
        usbInterface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "c", 0, 0);
        config.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[] {config}, "s", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String pkg) { return "s"; }
                });
        WifiPrinterStub wifi = WifiPrinterStub.start(0);
        try {
            ItemListActivity activity = openOrders();
            UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
            shadowOf(usbManager).addOrUpdateUsbDevice(usb, true);

            shadowOf(activity).clickMenuItem(R.id.menu_sel_printer);
            assertArrayEquals(new String[] {"BT-1", "BT-2"}, shadowOf(dialog()).getItems());
            // Confirming with nothing picked brings up a warning dialog, which is confirmed as
            // well.
            confirm("选择小票打印机");  // none chosen
            confirm("未选择打印机，将无法打印订单");
            shadowOf(activity).clickMenuItem(R.id.menu_sel_printer);
            // Item 1 is BT-2, so exactly one printer is selected.
            shadowOf(dialog()).clickOnItem(1);
            confirm("选择小票打印机");
            assertToast("选择1台打印机");

            setWifi(activity, "127.0.0.1:" + wifi.port());

            shadowOf(activity).clickMenuItem(R.id.menu_sel_print_nun);
            // Item 1 of the copies list sets two copies per order.
            shadowOf(dialog()).clickOnItem(1);
            confirm("设置小票打印份数");
            assertToast("每个订单打印2份");

            shadowOf(activity).clickMenuItem(R.id.menu_audio_tip);
            ((Switch) shadowOf(dialog()).getView()).setChecked(false);
            confirm("订单语音播报");
            assertToast("已关闭语音播报");

            // what the next start reads back
            PrinterManager.printers = new ArrayList<>();
            PrinterManager.copies = 1;
            PrinterManager.audioTip = true;
            PrinterManager.wifiPrinter = new PrinterManager.WifiConnection();
            PrinterManager.loadConfig(activity);
            assertArrayEquals(new String[] {"BT-1", "BT-2"}, PrinterManager.getPrinterNames());
            assertArrayEquals(new boolean[] {false, true}, PrinterManager.getSelectedFlags());
            assertEquals(2, PrinterManager.getCopies());
            assertFalse(PrinterManager.isAudioTip());
            assertEquals("127.0.0.1:" + wifi.port(), PrinterManager.wifiPrinter.ip + ":" + PrinterManager.wifiPrinter.port);

            // one receipt, two copies on each: Bluetooth BT-2, Wi-Fi and USB
            assertTrue(PrinterManager.usbPrinter.connect(activity));
            String did = OrderManager.getOrder(0).orderNo;
            row(activity, 0).findViewById(R.id.ol_printer).performClick();
            confirm("确定打印小票吗？");
            waitFor("printed", () -> server.order(did).optInt("xpok") == 1);
            // Index 1 is BT-2, the selected printer; its socket's output sink holds what was
            // printed.
            InputStream bt = shadowOf(PrinterManager.printers.get(1).socket).getOutputStreamSink();
            InputStream usbOut = shadowOf(PrinterManager.usbPrinter.connection).getOutgoingDataStream();
            assertEquals(2, copies(bt.readNBytes(bt.available()), did));
            assertEquals(2, copies(wifi.received(), did));
            // the USB printer's end reads on a thread of its own, which then ends
            FutureTask<byte[]> usbRead = new FutureTask<>(() -> usbOut.readNBytes(usbOut.available()));
            Thread usbEnd = new Thread(usbRead);
            usbEnd.start();
            usbEnd.join();
            assertEquals(2, copies(usbRead.get(), did));
            // The unselected BT-1 never got a socket.
            assertNull(PrinterManager.printers.get(0).socket);

            // with that end gone the USB transfers fail, and so does the print, though the other
            // printers took it
            String did1 = OrderManager.getOrder(1).orderNo;
            row(activity, 1).findViewById(R.id.ol_printer).performClick();
            confirm("确定打印小票吗？");
            waitForToast("打印失败，请检查打印机是否正常工作");
            // The order stays unprinted on the server (xpok 0).
            assertEquals(0, server.order(did1).getInt("xpok"));

            shadowOf(activity).clickMenuItem(R.id.menu_audio_tip);
            ((Switch) shadowOf(dialog()).getView()).setChecked(true);
            confirm("订单语音播报");
            assertToast("已开启语音播报");
            // switched off but cancelled: the next dialog, confirmed as it shows, keeps it on
            shadowOf(activity).clickMenuItem(R.id.menu_audio_tip);
            ((Switch) shadowOf(dialog()).getView()).setChecked(false);
            // The negative button throws away the switch change, so the announcement stays on.
            dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(activity).clickMenuItem(R.id.menu_audio_tip);
            confirm("订单语音播报");
            assertToast("已开启语音播报");
            setWifi(activity, "127.0.0.1");  // not ip:port: cleared
            PrinterManager.loadConfig(activity);
            assertTrue(PrinterManager.isAudioTip());
            // After an address without a port is set and the config reloaded, no Wi-Fi printer is
            // configured.
            assertFalse(PrinterManager.wifiPrinter.isConfigured());
        } finally {
            wifi.stop();
        }
    }
}
