/*
 * Keeps the app's printer setup in static state and prints order receipts through it. The static
 * fields hold a list of Bluetooth printers with selection flags, one Wi-Fi address and port, one
 * USB connection, a copy count and an audio flag. loadConfig fills them from SharedPreferences and
 * keeps the Context, which saveConfig then uses to write them back. printOrder goes through each
 * target in turn: the target connects itself, then printWithCopies repeats printReceipt, which
 * points the static ReceiptPrinter.connection at that target's stream or USB endpoint and writes
 * the receipt. The list accessors synchronize on the class, the same lock printOrder holds, so
 * they can't swap or reselect printers in the middle of a print.
 */
package app.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import app.order2.OrderManager;

public class PrinterManager {

    /**
     * Service UUID passed to createInsecureRfcommSocketToServiceRecord on both socket attempts in
     * BluetoothPrinter.connect.
     */
    public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Saved Bluetooth printers in display order; positions here are the indices used by
     * getPrinter, setPrinterSelected, findNextSelected and the parallel name and flag arrays.
     * loadConfig and setPrinters replace the whole list, and updatePrinterName appends to it.
     */
    public static ArrayList<BluetoothPrinter> printers = new ArrayList<BluetoothPrinter>();
    public static BluetoothAdapter bluetoothAdapter = null;

    /**
     * Copies per target, used by printWithCopies. loadConfig clamps the stored value to 1..4, so a
     * stored 7 becomes 4 and a stored 0 becomes 1; setCopies stores its argument as given.
     */
    public static int copies = 1;
    /**
     * Read from and written to the "audio_tip" preference; it is true when nothing is stored.
     */
    public static boolean audioTip=true;

    /**
     * Captured by loadConfig and used by saveConfig, so saveConfig must come after a loadConfig
     * call; while this is still null, saveConfig's exception is caught and nothing is written.
     */
    public static Context appContext = null;
    /**
     * The single USB target; printOrder and printReceipt use it only while both its connection and
     * its endpoint are set.
     */
    public static UsbPrinter usbPrinter = new UsbPrinter();
    public static WifiConnection wifiPrinter = new WifiConnection();

    /**
     * Holds the opened USB connection and bulk OUT endpoint that printReceipt writes through when
     * it is given no output stream.
     */
    public static class UsbPrinter {

        public UsbManager usbManager;
        public UsbDeviceConnection connection;
        public UsbEndpoint endpoint;
        public android.hardware.usb.UsbInterface usbInterface;

        /**
         * Closes any previous connection first. It then takes the first attached device whose
         * first interface is of the printer class, whose permission is already granted, and which
         * opens on a bulk OUT endpoint. It returns whether a connection is now held. Permission is
         * only checked here, never requested, so a device without it is skipped.
         */
        public boolean connect(Context ctx)
        {
            try {
                if (connection != null)
                {
                    connection.close();
                    connection = null;
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            try {
                usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
                HashMap<String, UsbDevice> devMap = usbManager.getDeviceList();
                Collection<UsbDevice> collection = devMap.values();
                for (UsbDevice usb : collection)
                {
                    // Only interface 0 of each device is examined.
                    usbInterface = usb.getInterface(0);
                    if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) continue;

                    if (usbManager.hasPermission(usb))
                    {
                        for (int i = 0; i < usbInterface.getEndpointCount(); i++)
                        {
                            endpoint = usbInterface.getEndpoint(i);
                            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                            {
                                connection = usbManager.openDevice(usb);
                                if (connection != null)
                                {
                                    // Claims the interface with force set, which detaches any
                                    // kernel driver, so bulk writes on the endpoint can go
                                    // through.
                                    connection.claimInterface(usbInterface, true);
                                    // This break leaves only the endpoint loop; the null check
                                    // after the loop stops the device scan.
                                    break;
                                }
                            }
                        }
                    }
                    if (connection != null) break;
                }
                return connection != null;
            } catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Raw TCP printer target. Its ip and port come from loadConfig and are saved as the JSON that
     * toString produces.
     */
    public static class WifiConnection {

        public String ip = "";
        public int port = 0;
        public Socket socket;
        public OutputStream output;

        public boolean connect()
        {
            try {
                // An unset target, with an empty ip or port 0, is refused before any socket work.
                if (ip.length() == 0 || port == 0) return false;

                // The socket field is never assigned below, so this branch runs on every call: the
                // previous stream is closed and a new connection is opened each time.
                if (socket == null || !socket.isConnected()) {
                    try {
                        if (output != null) {
                            output.close();
                            output = null;
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    try {
                        if (socket != null) {
                            socket.close();
                            socket = null;
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // the new socket is only reached through its output stream
                    Socket conn = new Socket();
                    SocketAddress address = new InetSocketAddress(ip, port);
                    // Gives up after 3000 ms if the printer doesn't accept the connection; reads
                    // on the socket then time out after 5000 ms.
                    conn.connect(address, 3000);
                    conn.setSoTimeout(5000);
                    conn.setKeepAlive(true);
                    output = conn.getOutputStream();
                }
                return true;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Produces an object with "ip" and "port", the form saveConfig stores under "wifi" and
         * loadConfig parses back; on a JSON error it returns an empty string.
         */
        public String toString()
        {
            try {
                JSONObject json = new JSONObject();
                json.put("ip", ip);
                json.put("port", port);
                return json.toString();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Requires a non-empty ip and a positive port; printOrder uses this to decide whether
         * Wi-Fi counts as a target.
         */
        public boolean isConfigured()
        {
            try {
                return ip.length() > 0 && port > 0;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * One saved Bluetooth printer. Its name, address and selected flag are persisted through
     * toJson, while device, socket and output are live connection state that connect fills and
     * reuses.
     */
    public static class BluetoothPrinter {
        public String name = "";
        public String address = "";
        public boolean selected = false;

        public BluetoothPrinter()
        {
        }

        public BluetoothPrinter(String n, String addr, boolean sel)
        {
            name = n;
            address = addr;
            selected = sel;
        }

        // connect
        public boolean connect()
        {
            // Returns true at once when the socket already reports connected, so later receipts
            // reuse the open stream. Otherwise it closes the old stream and socket, resolves the
            // device from address, opens an insecure RFCOMM socket and connects, retrying once
            // with a fresh socket. Any failure after that ends in false.
            try {
                if (address.length() == 0)
                {
                    return false;
                }
                if (socket == null || !socket.isConnected())
                {
                    // Discovery is cancelled before connecting because a running scan slows down
                    // RFCOMM connections.
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    bluetoothAdapter.cancelDiscovery();
                    try {
                        if (output != null) {
                            output.close();
                            output = null;
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    try {
                        if (socket != null) {
                            socket.close();
                            socket = null;
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // The address format is checked only while no device is cached;
                    // getRemoteDevice throws on a malformed address.
                    if (device == null && !BluetoothAdapter.checkBluetoothAddress(address))
                    {
                        return false;
                    }

                    // The device is resolved once and kept, so a later change to address does not
                    // retarget a printer whose device is already set.
                    if (device == null )
                    {
                        device = bluetoothAdapter.getRemoteDevice(address);
                    }

                    if (device == null)
                    {
                        return false;
                    }

                    socket = device.createInsecureRfcommSocketToServiceRecord(sppUuid);

                    // When the insecure socket call yields null, reflection invokes
                    // createRfcommSocket on channel 1 instead.
                    if (socket == null)
                    {
                        // create connection
                        Class<?> clazz = device.getClass();
                        Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE};
                        Method m = clazz.getMethod("createRfcommSocket", paramTypes);
                        Object[] params = new Object[]{Integer.valueOf(1)};

                        socket = (BluetoothSocket) m.invoke(device, params);
                    }

                    try {
                        socket.connect();
                        output = socket.getOutputStream();
                    } catch (Exception e)
                    {
                        // a socket whose connect failed is closed and can't be connected again
                        socket = device.createInsecureRfcommSocketToServiceRecord(sppUuid);
                        socket.connect();
                        output = socket.getOutputStream();
                        // This is logged only after the retry succeeds; if the retry throws too,
                        // the outer catch returns false.
                        Log.d("[ERROR] InitPrinter e2:", e.getMessage());
                    }
                }
                return true;
            } catch (Exception e) {
                Log.d("[ERROR] InitPrinter e:", e.getMessage());
            }
            return false;
        }

        public BluetoothDevice device;
        public BluetoothSocket socket;
        public OutputStream output;

        /**
         * Uses the keys name, addr and sel, which loadConfig reads back; returns null on a JSON
         * error, and saveConfig skips such entries.
         */
        public JSONObject toJson()
        {
            try {
                JSONObject js = new JSONObject();
                js.put("name", name);
                js.put("addr", address);
                js.put("sel", selected);

                return js;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * If toJson returned null, the call on it throws and the empty string comes back.
         */
        public String toString()
        {
            try {
                JSONObject js = toJson();
                return js.toString();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return "";
        }
    }

    // synchronized
    public static synchronized void loadConfig(Context ctx)
    {
        // The Context is stored first, so saveConfig works even if parsing below fails. The
        // printer list is built in tmp and swapped in only at the end, so a malformed entry keeps
        // the old list. With nothing saved under "pl", the empty default makes the JSONArray
        // constructor throw, and the Wi-Fi, copies and audio settings are skipped too, keeping
        // their current values.
        try {
            appContext = ctx;
            SharedPreferences pref = ctx.getSharedPreferences("conf.pl", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            String jsonArrString = pref.getString("pl", "");
            JSONArray jsonArray = new JSONArray(jsonArrString);
            int len = jsonArray.length();
            ArrayList<BluetoothPrinter> tmp = new ArrayList<BluetoothPrinter>();
            for (int i = 0; i < len; i++)
            {
                // getString and getBoolean throw on a missing key, so one incomplete entry aborts
                // the whole load.
                JSONObject jo = jsonArray.getJSONObject(i);
                String name = jo.getString("name");
                String addr = jo.getString("addr");
                boolean sel = jo.getBoolean("sel");
                BluetoothPrinter bp = new BluetoothPrinter(name, addr, sel);
                tmp.add(bp);
            }

            // use wifi
            try {
                // Wi-Fi has its own try, so a missing or malformed "wifi" entry leaves ip and port
                // unchanged without blocking the settings that follow.
                String wifi = pref.getString("wifi", "");
                JSONObject jsonWifi = new JSONObject(wifi);
                String ip = jsonWifi.getString("ip");
                int port = jsonWifi.getInt("port");

                wifiPrinter.ip = ip;
                wifiPrinter.port = port;
            } catch(Exception e)
            {
                e.printStackTrace();
            }

            copies = pref.getInt("num", 1);
            if (copies < 1) copies = 1;
            else if (copies > 4) copies = 4;
            audioTip = pref.getBoolean("audio_tip", true);
            printers = tmp;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes the list through toJson, plus the copy count, the audio flag and the Wi-Fi JSON,
     * under the same keys loadConfig reads. commit is synchronous, and a false result is only
     * logged.
     */
    public static synchronized void saveConfig()
    {
        try {
            JSONArray jsa = new JSONArray();
            int len = printers.size();
            for (int i = 0; i < len; i++)
            {
                BluetoothPrinter bp = printers.get(i);
                JSONObject jb = bp.toJson();
                if (jb != null) jsa.put(jb);
            }
            SharedPreferences userDetails = appContext.getSharedPreferences("conf.pl", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor edit = userDetails.edit();
            edit.putString("pl", jsa.toString());
            edit.putInt("num", copies);
            edit.putBoolean("audio_tip", audioTip);

            edit.putString("wifi", wifiPrinter.toString());

            if (!edit.commit()) {
                Log.d("[SharedPreferences]", "commit conf failed");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores the caller's list object itself, so the caller's later changes to it show up here.
     */
    public static synchronized void setPrinters(ArrayList<BluetoothPrinter> bps)
    {
        printers = bps;
    }

    public static synchronized void setAudioTip(boolean tip)
    {
        audioTip = tip;
    }

    public static synchronized boolean isAudioTip() { return audioTip; }

    public static synchronized int getCopies() { return copies; }

    /**
     * Renames the printer with this exact address, or appends a new unselected entry when none
     * matches, so repeated calls for one address never add a duplicate.
     */
    public static synchronized void updatePrinterName(String name, String address)
    {
        try {
            BluetoothPrinter bp = findPrinterByAddress(address);
            if (bp == null)
            {
                printers.add(new BluetoothPrinter(name, address, false));
            }
            else
            {
                bp.name = name;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Matches exactly and case-sensitively through compareTo. A null address throws inside the try
     * and yields null, just as no match does.
     */
    public static synchronized BluetoothPrinter findPrinterByAddress(String address)
    {
        try {
            int len = printers.size();
            for (int i = 0; i < len; i++)
            {
                BluetoothPrinter bp = printers.get(i);
                if (address.compareTo(bp.address) == 0) return bp;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static synchronized int countSelected()
    {
        int cnt=0;
        int len = printers.size();
        for (int i = 0; i < len; i++)
        {
            BluetoothPrinter bp = printers.get(i);
            if (bp.selected) cnt++;
        }
        return cnt;
    }

    /**
     * Returns the first index at or after start whose printer is selected, or -1 when there is
     * none, including when start is past the end. printOrder moves through the selection by
     * calling this again with the last index plus one.
     */
    public static synchronized int findNextSelected(int start)
    {
        try {
            int len = printers.size();
            for (int i = start; i < len; i++) {
                BluetoothPrinter bp = printers.get(i);
                if (bp.selected) return i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Parallel to getSelectedFlags: index i of both arrays describes printers.get(i).
     */
    public static synchronized String[] getPrinterNames()
    {
        int len = printers.size();
        String[] arr = new String[len];
        for (int i = 0; i < len; i++)
        {
            BluetoothPrinter bp = printers.get(i);
            arr[i] = bp.name;
        }
        return arr;
    }

    public static synchronized boolean[] getSelectedFlags()
    {
        int len = printers.size();
        boolean[] arr = new boolean[len];
        for (int i = 0; i < len; i++)
        {
            BluetoothPrinter bp = printers.get(i);
            arr[i] = bp.selected;
        }
        return arr;
    }

    public static synchronized int getPrinterCount()
    {
        return printers.size();
    }

    /**
     * An index out of range is caught and ignored, leaving the list unchanged.
     */
    public static synchronized void setPrinterSelected(int idx, boolean selected)
    {
        try {
            printers.get(idx).selected = selected;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns null instead of throwing for an index out of range.
     */
    public static synchronized BluetoothPrinter getPrinter(int idx)
    {
        try {
            return printers.get(idx);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static synchronized void setCopies(int n)
    {
        copies = n;
    }

    /**
     * Prints the receipt getCopies() times in a row to the same target and stops at the first
     * failed copy; a count of 1 or less prints once. With copies at 3 and a second copy that
     * fails, two receipts are attempted and false is returned. The method is not synchronized
     * itself, and output and local go to printReceipt unchanged.
     */
    public static boolean printWithCopies(String orderId, OrderManager.Order order, OutputStream output, boolean local)
    {
        try {
            int cnt = getCopies();

            if (cnt > 1)
            {
                for (int ic = 0; ic < cnt; ic++)
                {
                    boolean printed = PrinterManager.printReceipt(orderId, order, output, local);
                    if (!printed) return false;
                }
            }
            else
            {
                boolean printed = PrinterManager.printReceipt(orderId, order, output, local);
                if (!printed) return false;
            }
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Gives the same answer as countSelected() > 0 but stops at the first selected entry.
     */
    public static boolean hasSelectedPrinter()
    {
        synchronized (PrinterManager.class) {
            try {
                int len = PrinterManager.printers.size();
                for (int i = 0; i < len; i++) {
                    BluetoothPrinter p = PrinterManager.printers.get(i);
                    if (p.selected) return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Prints to every selected Bluetooth printer, then to the Wi-Fi printer if one is set, then
     * to USB if a connection is open. The order is marked printed only when a receipt went to at
     * least one target and no attempted target failed.
     */
    public synchronized static boolean printOrder(String orderId, OrderManager.Order order)
    {
        // ok starts true and any failure clears it. tried records whether any target was
        // attempted, because with no targets at all ok would otherwise stay true.
        boolean ok = true;
        boolean tried = false;
        try {
            int idx = findNextSelected(0);
            while (idx != -1) {
                try {
                    PrinterManager.BluetoothPrinter printer = PrinterManager.getPrinter(idx);

                    // Rechecks the entry because getPrinter returns null for a bad index.
                    if (printer != null && printer.selected) {
                        tried = true;
                        boolean res = printer.connect();

                        if (res) {
                            res = printWithCopies(orderId, order, printer.output, false);
                        }
                        if (!res) ok = false;
                    }
                } catch (Exception e2) {
                    // A failure on one printer is recorded, and the loop goes on to the next
                    // selected one.
                    Log.d("[ERROR] Print e2:", e2.getMessage());

                    ok = false;
                }
                // Stepping past the current index before searching keeps findNextSelected from
                // returning the same printer again.
                idx++;
                idx = findNextSelected(idx);
            }

            // A configured Wi-Fi target that can't be reached fails the print like any other.
            if (wifiPrinter.isConfigured()) {
                tried = true;
                // The && skips printing when connect fails; after a successful connect, output is
                // the stream it just opened.
                boolean res = wifiPrinter.connect() && printWithCopies(orderId, order, wifiPrinter.output, false);
                if (!res) ok = false;
            }

            // local printer
            if (usbPrinter.connection != null && usbPrinter.endpoint != null) {
                // USB is never connected here. It counts only if usbPrinter.connect succeeded
                // earlier, and passing a null output with local true sends printReceipt to it.
                tried = true;
                boolean res = printWithCopies(orderId, order, null, true);
                if (!res) ok = false;
            }

            Log.d("[INFO]","after wifi printer init");

            // With no selected printer, no Wi-Fi and no USB, the result is false and the order is
            // not marked.
            if (!tried) ok = false;
            if (ok) {
                // The order object and OrderManager are marked only when every attempted target
                // succeeded.
                order.isXpOk = true;
                OrderManager.markPrinted(orderId);
            }
        } catch (Exception e)
        {
            Log.d("[ERROR] Print e:", e.getMessage());

            ok = false;
        }
        return ok;
    }

    // output 可以为null
    public static boolean printReceipt(String orderId, OrderManager.Order order, OutputStream output, boolean local)
    {
        // Chooses the target: a non-null output wins; otherwise local must be true and the USB
        // connection and endpoint must be set, or the result is false. The chosen
        // PrinterConnection becomes ReceiptPrinter's shared static connection, so every
        // ReceiptPrinter call below writes to it. Nothing here takes a lock; only calls made
        // through printOrder are serialized.
        PrinterConnection pc;
        if (order == null) return false;

        // An item name whose ReceiptPrinter.measureWidth is at most 16 shares one row with its
        // quantity and amount. A longer name goes on its own line through printBoldLine, and the
        // row after it has 16 spaces in the name column. For example, a name measuring 20 with
        // quantity 2 and amount 12.5 prints alone, then a row of spaces, "x2" and "￥12.5".
        final int LINE_CHAR_MAX = 16;
        try {
            if (output != null) {
                pc = new PrinterConnection(output);
            } else {
                if (!local) return false;

                if (usbPrinter.connection == null || usbPrinter.endpoint == null) return false;

                pc = new PrinterConnection(usbPrinter.connection, usbPrinter.endpoint);
            }
            ReceiptPrinter.connection = pc;

            // init
            try {
                // The initial font command is best-effort; a failed write or flush only prints a
                // stack trace.
                ReceiptPrinter.connection.write(ReceiptPrinter.fontDoubleCmd);
                ReceiptPrinter.connection.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // order head
            String deviceNo = order.deviceIndex;
            try {
                // The header is "#", the device index and a fixed sample shop label, centred. This
                // block and the next swallow their errors so the receipt goes on.
                String head = "#" + deviceNo + " 示例商家\n";
                ReceiptPrinter.resetFont();
                ReceiptPrinter.alignCenter();
                ReceiptPrinter.printText(head);
                ReceiptPrinter.alignLeft();
            } catch (Exception ignored) {
            }

            // The shop name from OrderManager is printed right-aligned under the header.
            String shopName = OrderManager.getShopName();
            try {
                Log.d("INFO shop name", shopName);
                ReceiptPrinter.resetFont();
                ReceiptPrinter.alignRight();
                ReceiptPrinter.printText(shopName);
                ReceiptPrinter.connection.write(ReceiptPrinter.newLineBytes);
                ReceiptPrinter.alignLeft();
            } catch (Exception ignored) {
            }

            // newline
            ReceiptPrinter.feedPaper();

            // The order note follows a "remarks" label.
            String note = "备注：" + order.note;
            try {
                ReceiptPrinter.alignLeft();
                ReceiptPrinter.alignCenter();
                ReceiptPrinter.printText(note);
                ReceiptPrinter.connection.write(ReceiptPrinter.newLineBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // newline
            ReceiptPrinter.feedPaper();

            String txt;
            // The sections from here on are not guarded one by one, so an exception in any of them
            // ends the receipt in the outer catch with false.
            ArrayList<OrderManager.OrderItem> orderItems = order.items;
            int len = orderItems.size();
            for (int i = 0; i < len; i++) {
                OrderManager.OrderItem orderItem = orderItems.get(i);

                if (ReceiptPrinter.measureWidth(orderItem.itemName) <= LINE_CHAR_MAX) {
                    txt = orderItem.itemName;
                    ReceiptPrinter.printRow(txt, "x" + orderItem.quantity, "￥" + orderItem.amount);
                } else {
                    ReceiptPrinter.printBoldLine(orderItem.itemName);
                    ReceiptPrinter.printRow("                ", "x" + orderItem.quantity, "￥" + orderItem.amount);
                }
            }

            ReceiptPrinter.feedPaper();

            // final price
            String deliveryText = "配送费";
            // The delivery fee and the amount the customer paid print as left/right pairs; the
            // paid line passes true as the last argument.
            String deliveryFee = "￥" + order.deliveryFeeText;
            String payFee = "￥" + order.payFee;
            ReceiptPrinter.printLeftRight(deliveryText, deliveryFee, false);
            ReceiptPrinter.printLeftRight("用户付款", payFee, true);

            ReceiptPrinter.feedPaper();

            String addressLine = "地址：" + order.address;

            ReceiptPrinter.printBoldLine(addressLine);

            // The customer line shows the abbreviated name and phone, the phone in full-width
            // brackets.
            String customerLine = "顾客：" + order.customerNameAbbr + "（" + order.phoneAbbr + "）";
            ReceiptPrinter.printBoldLine(customerLine);

            // order no
            ReceiptPrinter.alignRight();
            // The order number and creation time use the right alignment set just above.
            ReceiptPrinter.printLine("单号：" + orderId);
            ReceiptPrinter.printLine("下单：" + order.createTime);
            ReceiptPrinter.feedPaper();


            // last line
            ReceiptPrinter.printCentered( order.deviceIndex );
            // a write that did not reach the printer fails the receipt
            return !pc.failed;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;

    }
}
