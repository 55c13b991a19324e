/*
 * Main screen of a shop order app. It handles phone and verification-code login, then shows the
 * orders for a chosen date and tab, along with printer, voice, shop-status and update menus.
 * Network calls run on short-lived worker threads and write into the static state of OrderManager.
 * The static mainHandler or runOnUiThread carries results back to the UI, and OrderAdapter then
 * redraws rows from that state ten at a time. State shared across methods includes instance,
 * mainHandler, tabIndex, OrderManager.year/month/day, and the pixel metrics that
 * initDisplayMetrics stores for adjustListViewHeight. One receiver links Bluetooth discovery and
 * the local new-order and printed broadcasts into the same refresh path.
 */
package com.e.hds;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.e.hds.service.DaemonService;
import com.e.hds.service.WorkService;

import app.order.AcceptOrderListener;
import app.order.CallCustomerListener;
import app.order.CallRiderListener;
import app.order.CancelOrderListener;
import app.order.CopyCountListener;
import app.order.CopyTextListener;
import app.order.ItemScrollListener;
import app.order.PrintCopiesListener;
import app.order.PrintReceiptListener;
import app.order.RefundClickListener;
import app.order2.OrderManager;
import app.network.util.NetworkUtils;
import app.network.util.NoticeSender;
import app.printer.PrinterManager;
import app.settings.AppSettings;
import app.permission.ui.PermissionCallback;
import app.permission.ui.PermissionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implements OnDateSetListener so that the shared datePickerDialog, built with this activity as
 * its listener, reports the picked day back to onDateSet.
 */
public class ItemListActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    /**
     * Single Toast reused by showToast. Quick successive messages replace the visible text instead
     * of queueing one toast after another.
     */
    public static Toast toast;
    /**
     * TextView from the activity layout whose paint measures item names in adjustListViewHeight.
     * It is set in initDisplayMetrics, so row heights depend on that call having run.
     */
    public static TextView itemTextView;
    /**
     * Shared date picker. It is recreated in onResume with the stored date, and the date button's
     * click creates it lazily if it is still null.
     */
    public static DatePickerDialog datePickerDialog;
    /**
     * Working copy of the check marks while the printer dialog is open. It is index-aligned with
     * PrinterManager.getPrinterNames() and written back only on OK.
     */
    public boolean[] selectedPrinters;
    /**
     * True only when the layout contains item_detail_container. It is passed to the OrderAdapter
     * constructor.
     */
    public boolean isTablet;
    /**
     * 0 selects the pending tab and 1 the all-orders tab. The order-list worker reads it as the
     * "t" request field and passes it to OrderManager.loadOrderList, so it must be set before
     * loadOrders is called.
     */
    public int tabIndex=0;
    /**
     * Pixel width used to wrap item names when measuring row heights; 0 until initDisplayMetrics
     * runs.
     */
    public static int contentWidth = 0;
    /**
     * 12dp in pixels, added once per item line by adjustListViewHeight.
     */
    public static int padding12 = 0;
    /**
     * 16dp in pixels, added once per list by adjustListViewHeight.
     */
    public static int padding16 = 0;
    /**
     * Handler bound to the main looper. Worker threads post toasts, dialogs and view changes
     * through it because views may only be touched on the main thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    public static int printCopies = 1;
    /**
     * Filled in by the OrderAdapter constructor. The receiver and the detail preloader use it to
     * redraw single rows.
     */
    public RecyclerView.Adapter orderAdapter;
    /**
     * Last activity to run onCreate. Static helpers and worker callbacks use it as their Context.
     */
    public static ItemListActivity instance;
    /**
     * Thread that ticks the verification-code button. The send-code click checks whether it is
     * alive, so only one code request runs at a time.
     */
    public Thread countdownThread;
    /**
     * Loop condition of the countdown thread. stopCountdown clears it and startCountdown sets it
     * before starting the thread.
     */
    public boolean countdownRunning = false;

    /**
     * One receiver serves all four filters registered in onCreate and is unregistered in
     * onDestroy. The actions are told apart by the action string.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Only already-paired devices found during discovery update the stored printer
                    // name for their address. Unpaired devices are ignored here.
                    BluetoothDevice findDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); // 被发现的类
                    if (findDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        PrinterManager.updatePrinterName(findDevice.getName(), findDevice.getAddress());
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) { //当搜索完后关闭搜索动画
                    // Hides the indeterminate progress that scanPrinters turns on before it starts
                    // discovery.
                    ItemListActivity.this.setProgressBarIndeterminateVisibility(false);
                } else if ("local.action.new.order".equals(action)) {
                    // A new order resets the viewed date to today (Calendar.MONTH is 0-based,
                    // hence +1). It then refreshes and switches to the pending tab, and both of
                    // those start a forced load.
                    Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH) + 1;
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    OrderManager.year = year;
                    OrderManager.month = month;
                    OrderManager.day = day;
                    ItemListActivity.this.refreshOrders();
                    ItemListActivity.this.selectPendingTab();
                } else if ("local.action.printed".equals(action)) {
                    // The "did" extra carries the order number. The order is set to status 4 and
                    // only its row is redrawn instead of the whole list.
                    String orderNo = intent.getStringExtra("did");
                    OrderManager.setOrderStatus(orderNo, 4);
                    int index = OrderManager.indexOfOrder(orderNo);
                    orderAdapter.notifyItemChanged(index);
                }
            } catch (Exception error) {
                // Any failure in a broadcast is logged, so an unknown order or a missing extra
                // never escapes onReceive.
                error.printStackTrace();
            }
        }
    };

    public boolean installApk(String apkPath) {
        boolean enable = false;
        try {
            File apkFile = new File(apkPath);
            Intent installIntent = new Intent();
            Uri apkUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", apkFile);
                installIntent.addCategory("android.intent.category.DEFAULT");
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                apkUri = Uri.fromFile(apkFile);
            }
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            startActivity(installIntent);
            enable = true;
        } catch (Exception ex) {
            Log.d("ERROR", ex.getMessage());
        }
        return enable;
    }

    /**
     * Sets up the window, receivers, list and listeners before any data loads. It seeds the viewed
     * date with today and then picks the login or order view from the stored session. Printer
     * config, the update check, permissions and services come after the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the screen on while this activity is visible, so new orders stay in view.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_item_list);

        // Four separate filters register the same receiver, one per action it handles.
        IntentFilter filterFound = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(receiver, filterFound);

        IntentFilter filterFinished = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(receiver, filterFinished);

        IntentFilter filterNew = new IntentFilter("local.action.new.order");
        registerReceiver(receiver, filterNew);

        IntentFilter filterPrinted = new IntentFilter("local.action.printed");
        registerReceiver(receiver, filterPrinted);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorBlack));
        // The detail container exists only in the wide layout, and its presence is the sole test
        // for isTablet.
        if (findViewById(R.id.item_detail_container) != null) {
            isTablet = true;
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.item_list);
        // The OrderAdapter constructor also stores itself in orderAdapter, so single-row updates
        // work from here on.
        recyclerView.setAdapter(new OrderAdapter(this, isTablet));
        recyclerView.addOnScrollListener(new ItemScrollListener(this));
        this.setupLoginButtons();
        this.setupDatePicker();
        this.setupOrderTabs();
        this.setupEmptyView();
        // Seeds the shared date with today. For example, a March calendar gives MONTH 2, which is
        // stored as 3 because OrderManager keeps 1-based months.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        OrderManager.year = year;
        OrderManager.month = month;
        OrderManager.day = day;
        this.updateDateText();
        // check session;
        AppSettings.loadSettings(this);
        // With a stored session the order area appears and the shop name and orders load right
        // away. Without one only the login form is shown and loadOrders would do nothing anyway.
        if (AppSettings.hasSession()) {
            this.findViewById(R.id.app_bar).setVisibility(View.VISIBLE);
            this.findViewById(R.id.frameLayout).setVisibility(View.VISIBLE);
            this.findViewById(R.id.layout_login).setVisibility(View.GONE);
            this.loadShopName();
            this.loadOrders(true);
        } else {
            this.findViewById(R.id.layout_login).setVisibility(View.VISIBLE);
            this.findViewById(R.id.shop_hdr_layout).setVisibility(View.GONE);
        }
        // Must run before rows are bound, because adjustListViewHeight reads the pixel sizes and
        // itemTextView set here.
        this.initDisplayMetrics();
        PrinterManager.loadConfig(this);
        this.checkUpdate();
        this.requestPermissions();
        // Counts printers marked as selected in the loaded config. For example, 2 gives a long
        // toast saying 2 printers are connected, and 0 gives the no-printer message.
        int selected = PrinterManager.countSelected();
        String msg = selected > 0 ? "已连接" + selected + "台打印机" : "未连接打印机";
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        NoticeSender.sendNotice(this);
    }

    /**
     * Routes each menu entry to its handler and always returns the superclass result. Session-only
     * entries are hidden by onPrepareOptionsMenu when logged out.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_audio_tip:
                this.showVoiceDialog();
                break;
            case R.id.menu_private:
                this.showPrivacyPolicy();
                break;
            case R.id.menu_login:
                this.confirmRelogin();
                break;
            case R.id.menu_gl:
                this.openGoodsList();
                break;
            case R.id.menu_sel_printer:
                this.scanPrinters();
                break;
            case R.id.menu_set_wifi:
                this.configWifiPrinter();
                break;
            case R.id.menu_shop_status:
                this.showShopStatus();
                break;
            case R.id.menu_sync:
                this.syncShopData();
                break;
            case R.id.menu_sel_print_nun:
                final String[] printNumItems = {"1份", "2份", "3份", "4份"};
                AlertDialog.Builder printNumBuild = new AlertDialog.Builder(this);
                printNumBuild.setCancelable(false);
                printNumBuild.setTitle("设置小票打印份数");
                // Choice index is copies minus one because the first entry means 1 copy. Stored
                // copies of 3, for example, preselect index 2. The listener classes record and
                // save the choice.
                printNumBuild.setSingleChoiceItems(printNumItems, PrinterManager.getCopies() - 1, new CopyCountListener(this));
                printNumBuild.setPositiveButton("确定", new PrintCopiesListener(this));
                printNumBuild.setNegativeButton("取消", null);
                printNumBuild.show();
                break;
            case R.id.menu_upgrade:
                this.checkUpdate();
                break;
            case R.id.menu_account:
                this.openAccount();
                break;
            case R.id.menu_xcx:
                this.showQrCode();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a non-cancelable dialog only when notifications are off for this app. Its OK opens the
     * app's notification settings, and cancel leaves things as they are.
     */
    public void checkNotificationPermission() {
        try {
            NotificationManagerCompat compat = NotificationManagerCompat.from(this);
            if (!compat.areNotificationsEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle("请打开消息通知");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ItemListActivity.this.openNotificationSettings();
                    }
                }).setNegativeButton("取消", null);
                builder.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the old orders and tells the adapter before reloading, so the list never binds
     * positions from the previous date. The forced load then ignores the 3-second throttle.
     */
    public void refreshOrders() {
        try {
            this.updateDateText();
            OrderManager.clearOrders();
            RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.item_list);
            recyclerView.removeAllViews();
            recyclerView.getAdapter().notifyDataSetChanged();
            this.loadOrders(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sizes a row's inner ListView to show all its items without scrolling. The height is the sum
     * of each name's StaticLayout height at contentWidth, plus padding12 per item, plus padding16,
     * plus dividers between items. Example: 3 one-line names of 40px at density 3 with 2px
     * dividers give 120+108+48+4 = 280px. With no items the divider term is negative, giving
     * padding16 minus one divider height.
     */
    public static void adjustListViewHeight(ListView listView, ArrayList<OrderManager.OrderItem> clItems) {
        try {
            TextPaint paint = itemTextView.getPaint();
            StaticLayout layout;
            int totalHeight = 0;
            int clCount = clItems.size();
            for (int i = 0; i < clCount; i++) {
                layout = new StaticLayout(clItems.get(i).itemName, paint, contentWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                totalHeight += layout.getHeight();
            }
            int padding = (padding12 * clCount);
            totalHeight += padding16;
            totalHeight += padding;
            ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
            layoutParams.height = totalHeight + (listView.getDividerHeight() * (clCount - 1));
            listView.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that two callers cannot both create a toast while the field is still null.
     * The first call builds the toast from instance, and later calls only swap its text.
     */
    public synchronized static void showToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(instance, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    public void openGoodsList() {
        Intent intentGoodList = new Intent(this, GoodsListActivity.class);
        startActivity(intentGoodList);
    }

    /**
     * On OK, clears the session and shop id and saves them, then returns to the login form with
     * the code field empty. invalidateOptionsMenu re-runs onPrepareOptionsMenu, which hides the
     * session-only entries.
     */
    public void confirmRelogin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("确定重新登录吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppSettings.setSession("");
                AppSettings.setShopId("");
                AppSettings.saveSettings(instance);
                findViewById(R.id.shop_hdr_layout).setVisibility(View.GONE);
                findViewById(R.id.frameLayout).setVisibility(View.GONE);
                findViewById(R.id.layout_login).setVisibility(View.VISIBLE);
                ((EditText) findViewById(R.id.login_vc)).setText("");
                ItemListActivity.this.invalidateOptionsMenu();
            }
        }).setNegativeButton("取消", null);
        builder.show();
    }

    public void showPrivacyPolicy() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle("隐私政策");
            builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Saves acceptance only the first time. Agreeing again writes nothing.
                    if (!AppSettings.isPrivacyAccepted()) {
                        AppSettings.setPrivacyAccepted(true);
                        AppSettings.saveSettings(instance);
                    }
                    // Reveals the login form only for a logged-out user, so agreeing never covers
                    // the order list.
                    if (!AppSettings.hasSession()) {
                        findViewById(R.id.layout_login).setVisibility(View.VISIBLE);
                    }
                }
            });
            builder.setNegativeButton("暂不使用", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining ends the whole process, not just this activity.
                    System.exit(0);
                }
            });
            builder.show();
        } catch (Exception ex) {
            Log.d("ERROR", ex.getMessage());
        }
    }

    /**
     * Rebuilds the printer list from the paired Bluetooth devices. An entry already stored for the
     * same address is kept with its selection and gets the current name; a new address starts
     * unselected. The list is replaced, so stored printers that are no longer paired drop out.
     * When Bluetooth is off, only the system enable request is shown and the list is left as it
     * was.
     */
    public void scanPrinters() {
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null) {
                Toast.makeText(this, "当前设备不支持蓝牙", Toast.LENGTH_SHORT).show();
            } else {
                if (btAdapter.isEnabled()) {
                    Set<BluetoothDevice> btDevices = btAdapter.getBondedDevices();
                    ArrayList<PrinterManager.BluetoothPrinter> btPrinters = new ArrayList<PrinterManager.BluetoothPrinter>();
                    for (BluetoothDevice btDevice : btDevices) {
                        String name = btDevice.getName();
                        String address = btDevice.getAddress();
                        PrinterManager.BluetoothPrinter origPrinter = PrinterManager.findPrinterByAddress(address);
                        PrinterManager.BluetoothPrinter printer;
                        if (origPrinter != null) {
                            printer = origPrinter;
                            printer.name = name;
                        } else {
                            printer = new PrinterManager.BluetoothPrinter(name, address, false);
                        }
                        btPrinters.add(printer);
                    }
                    PrinterManager.setPrinters(btPrinters);
                    PrinterManager.saveConfig();
                    // Cancels any running discovery before starting a new one, so the found and
                    // finished broadcasts belong to this scan.
                    if (btAdapter.isDiscovering()) {
                        btAdapter.cancelDiscovery();
                    }
                    setProgressBarIndeterminateVisibility(true);
                    btAdapter.startDiscovery();
                    this.showPrinterSelectDialog();
                } else {  //开启蓝牙
                    startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Edits the Wi-Fi printer as one "ip:port" string. The field is prefilled only when both parts
     * are set. The new value is saved to config and takes effect after the app restarts.
     */
    public void configWifiPrinter() {
        try {
            EditText editText = new EditText(this);
            editText.setHint("输入ip:port");
            if (PrinterManager.wifiPrinter.ip.length() > 0 && PrinterManager.wifiPrinter.port > 0) {
                editText.setText(PrinterManager.wifiPrinter.ip + ":" + PrinterManager.wifiPrinter.port);
            }
            AlertDialog.Builder wifiDialogBuilder = new AlertDialog.Builder(this);
            wifiDialogBuilder.setCancelable(false);
            wifiDialogBuilder.setTitle("设置wifi打印机").setView(editText);
            wifiDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        String val = editText.getText().toString();
                        // Empty input, or input that does not split into exactly two non-empty
                        // parts, clears both ip and port. For example "a:b:c" splits into 3 parts
                        // and is cleared, while "host:9100" sets port 9100 and ip "host".
                        if (val.length() > 0) {
                            String[] ips = val.split(":");
                            if (ips.length != 2 || ips[0].length() <= 0 || ips[1].length() <= 0) {
                                PrinterManager.wifiPrinter.ip = "";
                                PrinterManager.wifiPrinter.port = 0;
                            } else {
                                // the port first: one that is no number leaves both as they were
                                PrinterManager.wifiPrinter.port = Integer.valueOf(ips[1]);
                                PrinterManager.wifiPrinter.ip = ips[0];
                            }
                        } else {
                            PrinterManager.wifiPrinter.ip = "";
                            PrinterManager.wifiPrinter.port = 0;
                        }
                        PrinterManager.saveConfig();
                        Toast.makeText(instance, "保存成功，重新app后生效", Toast.LENGTH_LONG).show();
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                }
            });
            wifiDialogBuilder.setNegativeButton("取消", null);
            wifiDialogBuilder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the current status first, so the dialog opened afterwards shows the fresh value and
     * not a stale one.
     */
    public void showShopStatus() {
        this.fetchShopStatus(new Runnable() {
            @Override
            public void run() {
                ItemListActivity.this.showShopStatusDialog();
            }
        });
    }

    /**
     * Confirms, then sends the shop sync request on a worker thread. Code 0 posts a submitted
     * toast and any other code a failure toast. An empty or unparsable response shows nothing.
     */
    public void syncShopData() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("确定更新商店数据吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String res = NetworkUtils.httpGet("https://api.example/s/aph/shop/sync");
                        if (res.length() > 0) {
                            try {
                                org.json.JSONObject jsonObject = new org.json.JSONObject(res);
                                int code = jsonObject.getInt("code");
                                if (code == 0) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(instance, "已提交", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } else {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(instance, "提交失败", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } catch (Exception error) {
                                error.printStackTrace();
                            }
                        }
                    }
                });
                thread.start();
            }
        }).setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Shows the bundled qrcode drawable in a plain cancelable dialog.
     */
    public void showQrCode() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            ImageView imageView = new ImageView(this);
            Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.qrcode);
            imageView.setImageBitmap(bmp);
            builder.setView(imageView);
            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a settings Intent that matches the running Android version. O and later use the
     * package extra of the app-notification screen. 5.0–7.x pass app_package and app_uid to the
     * same action. 4.4 and older fall back to the app-details screen.
     */
    public void openNotificationSettings() {
        try {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // android 8.0引导
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // android 5.0-7.0
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", getPackageName());
                intent.putExtra("app_uid", getApplicationInfo().uid);
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                //4.4
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getPackageName()));
            } else {
                //4.4以下
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
            }
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * tabIndex is set before loadOrders because the load thread reads it to pick the tab. The two
     * tab images then swap visibility through alpha.
     */
    public void selectPendingTab() {
        this.tabIndex = 0;
        this.loadOrders(true);
        this.findViewById(R.id.tab_img_0).setAlpha(1);
        this.findViewById(R.id.tab_img_1).setAlpha(0);
    }

    /**
     * Same order of steps as selectPendingTab, with the all-orders tab index 1.
     */
    public void selectAllTab() {
        this.tabIndex = 1;
        this.loadOrders(true);
        this.findViewById(R.id.tab_img_0).setAlpha(0);
        this.findViewById(R.id.tab_img_1).setAlpha(1);
    }

    /**
     * Opens the shared picker at the stored date. DatePickerDialog months are 0-based, hence month
     * - 1.
     */
    public void setupDatePicker() {
        this.findViewById(R.id.shop_dt_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (datePickerDialog == null) {
                        datePickerDialog = new DatePickerDialog(ItemListActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, ItemListActivity.this, OrderManager.year, OrderManager.month - 1, OrderManager.day);
                    }
                    datePickerDialog.show();
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        });
    }

    /**
     * Wires the send-code and login buttons. Both check that the phone field is non-empty and at
     * least 11 characters before doing any network work, and both hide the keyboard first.
     */
    public void setupLoginButtons() {
        this.findViewById(R.id.login_btn_vc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String tel = ((EditText) ItemListActivity.this.findViewById(R.id.login_tel)).getText().toString();
                if (tel.length() == 0) {
                    Toast.makeText(getApplicationContext(), "手机号不能为空", Toast.LENGTH_LONG).show();
                } else if (tel.length() < 11) {
                    Toast.makeText(getApplicationContext(), "无效手机号", Toast.LENGTH_LONG).show();
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    // While a countdown thread is alive, further taps send nothing, which allows
                    // one code request per countdown.
                    if (countdownThread == null || !countdownThread.isAlive()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    org.json.JSONObject jsonObject = new org.json.JSONObject();
                                    jsonObject.put("tel", tel);
                                    String res = NetworkUtils.httpPost("https://api.example/s/aph/vc", jsonObject.toString());
                                    Log.d("aph vc res", res);
                                    jsonObject = new org.json.JSONObject(res);
                                    final int code = jsonObject.getInt("code");
                                    // Code 0 starts the 60-second countdown. Code 2 shows an alert
                                    // that the number is not registered. Any other code shows a
                                    // failure toast. A request that throws shows nothing.
                                    if (code == 0) {
                                        ItemListActivity.this.startCountdown();
                                    }
                                    ItemListActivity.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String msg;
                                            if (code == 0) {
                                                msg = "发送成功";
                                            } else if (code == 2) {
                                                ItemListActivity.this.showAlert(tel + " 尚未登记，请联系当地示例业务员进行登记");
                                                return;
                                            } else {
                                                msg = "获取验证码失败";
                                            }
                                            showToast(msg);
                                        }
                                    });
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            }
        });
        // Logs in with phone and code, where the code must be at least 4 characters. Success
        // stores the returned session and shop id, starts the shop name and order loads, and stops
        // the countdown.
        this.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String tel = ((EditText) ItemListActivity.this.findViewById(R.id.login_tel)).getText().toString();
                if (tel.length() == 0) {
                    Toast.makeText(getApplicationContext(), "手机号不能为空", Toast.LENGTH_LONG).show();
                    return;
                }
                if (tel.length() < 11) {
                    Toast.makeText(getApplicationContext(), "无效手机号", Toast.LENGTH_LONG).show();
                    return;
                }
                final String vc = ((EditText) ItemListActivity.this.findViewById(R.id.login_vc)).getText().toString();
                if (TextUtils.isEmpty(vc)) {
                    Toast.makeText(getApplicationContext(), "验证码不能为空", Toast.LENGTH_LONG).show();
                } else if (vc.length() < 4) {
                    Toast.makeText(getApplicationContext(), "验证码长度不足", Toast.LENGTH_LONG).show();
                } else {
                    InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMgr != null) {
                        inputMgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                org.json.JSONObject jsonObject = new org.json.JSONObject();
                                jsonObject.put("tel", tel);
                                jsonObject.put("vc", vc);
                                String res = NetworkUtils.httpPost("https://api.example/s/aph/login", jsonObject.toString());
                                Log.d("aph login", res);
                                if (res.length() > 0) {
                                    jsonObject = new org.json.JSONObject(res);
                                    // Only code 0 changes the session. Any other response leaves
                                    // hasSession() as it was, and the UI step below reports the
                                    // result from that.
                                    if (jsonObject.getInt("code") == 0) {
                                        String ss = jsonObject.getString("ss");
                                        String shopId = jsonObject.getString("shopid");
                                        AppSettings.setSession(ss);
                                        AppSettings.setShopId(shopId);
                                        AppSettings.saveSettings(instance);
                                        ItemListActivity.this.loadShopName();
                                        ItemListActivity.this.loadOrders(true);
                                        stopCountdown();
                                    }
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Success is judged by whether a session is now stored,
                                        // not by the response code. The app bar, shop header and
                                        // order area are then shown and the menu is rebuilt.
                                        if (AppSettings.hasSession()) {
                                            showToast("登录成功");
                                            findViewById(R.id.app_bar).setVisibility(View.VISIBLE);
                                            findViewById(R.id.shop_hdr_layout).setVisibility(View.VISIBLE);
                                            findViewById(R.id.frameLayout).setVisibility(View.VISIBLE);
                                            findViewById(R.id.layout_login).setVisibility(View.GONE);
                                            ItemListActivity.this.invalidateOptionsMenu();
                                        } else {
                                            showToast("登录失败");
                                        }
                                    }
                                });
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                        }
                    });
                    thread.start();
                }
            }
        });
    }

    /**
     * A tap on the empty view asks for a non-forced reload, which is dropped if the last load
     * started under 3 seconds ago.
     */
    public void setupEmptyView() {
        this.findViewById(R.id.ol_empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemListActivity.this.loadOrders(false);
            }
        });
    }

    /**
     * Shows the today label for today and otherwise "month.day" without zero padding. For example,
     * month 3 and day 7 give "3.7".
     */
    public void updateDateText() {
        String dateStr;
        if (OrderManager.isToday()) {
            dateStr = "今日";
        } else {
            dateStr = OrderManager.month + "." + OrderManager.day;
        }
        TextView textView = (TextView) this.findViewById(R.id.shop_dt);
        textView.setText(dateStr);
    }

    /**
     * The pending-tab and all-tab buttons each call the matching select method.
     */
    public void setupOrderTabs() {
        this.findViewById(R.id.shop_order_dcl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemListActivity.this.selectPendingTab();
            }
        });
        this.findViewById(R.id.shop_order_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemListActivity.this.selectAllTab();
            }
        });
    }

    /**
     * Pending value of the voice switch. It is saved only when the dialog's OK is pressed.
     */
    public boolean voiceEnabled = true;

    /**
     * Cancel leaves the saved audio setting untouched. OK saves whatever the switch shows and
     * reports it in a toast.
     */
    public void showVoiceDialog() {
        AlertDialog.Builder voiceDialogBuilder = new AlertDialog.Builder(this);
        voiceDialogBuilder.setCancelable(false);
        voiceDialogBuilder.setTitle("订单语音播报");
        voiceDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrinterManager.setAudioTip(voiceEnabled);
                PrinterManager.saveConfig();
                String tip;
                if (voiceEnabled) {
                    tip = "已开启语音播报";
                } else {
                    tip = "已关闭语音播报";
                }
                Toast.makeText(instance, tip, Toast.LENGTH_LONG).show();
            }
        });
        voiceDialogBuilder.setNegativeButton("取消", null);
        Switch voiceSwitch = new Switch(this);
        voiceEnabled = PrinterManager.isAudioTip();  // what the switch shows is what OK keeps
        voiceSwitch.setChecked(PrinterManager.isAudioTip());
        voiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                voiceEnabled = isChecked;
            }
        });
        voiceDialogBuilder.setView(voiceSwitch);
        voiceDialogBuilder.show();
    }

    /**
     * Printer names and flags come from PrinterManager as index-aligned arrays, and checks only
     * change selectedPrinters until OK. OK writes every flag back, saves, and then warns when
     * printers exist but none is checked. Otherwise it toasts the count: 3 printers with 2 checked
     * give 2, and an empty list gives 0.
     */
    public final void showPrinterSelectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("选择小票打印机");
        String[] printerNames = PrinterManager.getPrinterNames();
        selectedPrinters = PrinterManager.getSelectedFlags();
        builder.setMultiChoiceItems(printerNames, selectedPrinters, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                selectedPrinters[which] = isChecked;
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    int size = selectedPrinters.length;
                    int numSelected = 0;
                    for (int i = 0; i < size; i++) {
                        if (selectedPrinters[i]) {
                            numSelected++;
                        }
                    }
                    for (int i = 0; i < size; i++) {
                        PrinterManager.setPrinterSelected(i, selectedPrinters[i]);
                    }
                    PrinterManager.saveConfig();
                    if (size > 0 && numSelected == 0) {
                        showAlert("未选择打印机，将无法打印订单");
                    } else {
                        String title = "选择" + numSelected + "台打印机";
                        Toast.makeText(instance, title, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Pending state of the shop-status switch, sent only when the dialog's OK is pressed.
     */
    public boolean shopOpen = false;

    /**
     * Status 1 means open. OK sends 1 for an open switch and 2 for a closed one, and
     * switchShopStatus skips the request when the value is unchanged.
     */
    public void showShopStatusDialog() {
        this.shopOpen = OrderManager.getStatus() == 1;
        AlertDialog.Builder statusBuilder = new AlertDialog.Builder(this);
        statusBuilder.setCancelable(false);
        statusBuilder.setTitle("店铺状态");
        statusBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ItemListActivity.this.switchShopStatus(shopOpen ? 1 : 2);
            }
        });
        statusBuilder.setNegativeButton("取消", null);
        Switch statusSwitch = new Switch(this);
        statusSwitch.setChecked(shopOpen);
        statusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                shopOpen = isChecked;
            }
        });
        statusBuilder.setView(statusSwitch);
        statusBuilder.show();
    }

    /**
     * From Android O on, an app must start its services with startForegroundService. Each service
     * starts inside its own try, so a failure starting one does not stop the other.
     */
    public void startBackgroundServices() {
        try {
            Intent workService = new Intent(this, WorkService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForegroundService(workService);
            } else {
                this.startService(workService);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            Intent daemonService = new Intent(this, DaemonService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForegroundService(daemonService);
            } else {
                this.startService(daemonService);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the loop flag and blocks until the countdown thread ends. Because the loop sleeps for
     * 1 s, the wait can last up to about a second. The button label is reset by the task the loop
     * posts on exit.
     */
    public void stopCountdown() {
        try {
            if (countdownThread != null && countdownThread.isAlive()) {
                countdownRunning = false;
                countdownThread.join();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the shop status on a worker thread and stores it in OrderManager. It then posts
     * afterRefresh to the main thread. An empty response or a parse error skips the callback
     * entirely.
     */
    public void fetchShopStatus(final Runnable afterRefresh) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String res = NetworkUtils.httpGet("https://api.example/s/aph/shop/status");
                if (res.length() > 0) {
                    try {
                        org.json.JSONObject jsonObject = new org.json.JSONObject(res);
                        int status = jsonObject.getInt("status");
                        OrderManager.setStatus(status);
                        if (afterRefresh != null) {
                            mainHandler.post(afterRefresh);
                        }
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Downloads into the cache directory and installs the file when the callback gets a non-empty
     * path.
     */
    public void downloadApk(final String url, String fileName) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File destDir = instance.getCacheDir();
                    String apkName = fileName + ".apk";
                    String destPath = destDir.getCanonicalPath();
                    String apkPath = new File(destDir, apkName).getCanonicalPath();
                    // Canonical paths resolve ".." parts, so a fileName such as "../x" resolves
                    // outside the cache directory. It fails this prefix check and nothing is
                    // downloaded.
                    if (!apkPath.startsWith(destPath + File.separator)) {
                        Log.d("ERROR", "invalid apk name: " + apkName);
                        return;
                    }
                    NetworkUtils.downloadFile(url, destDir, apkName, new NetworkUtils.DownloadCallback() {
                        @Override
                        public void onDownloaded(String path) {
                            try {
                                if (path.length() > 0) {
                                    installApk(path);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Starts a background fetch of the selected day and tab; nothing happens without a session. A
     * non-forced call within 3000 ms of the last start is dropped: a last start at 10,000 ms and
     * now 12,500 ms gives 2,500 < 3000, so no load. The timestamp is set before the thread starts,
     * so calls racing in right after are throttled as well.
     */
    public synchronized void loadOrders(final boolean force) {
        if (AppSettings.hasSession()) {
            long ts = (new Date()).getTime();
            if (!force) {
                long lastUpdate = OrderManager.lastUpdate;
                if (ts - lastUpdate < 3000L) {
                    return;
                }
            }
            OrderManager.lastUpdate = ts;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Calendar calendar = Calendar.getInstance();
                        int today = NetworkUtils.toDateNumber(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
                        int date = NetworkUtils.toDateNumber(OrderManager.year, OrderManager.month, OrderManager.day);
                        // A picked date after today skips the request, but the UI step still runs
                        // against whatever OrderManager already holds.
                        if (date <= today) {
                            org.json.JSONObject jsonObject = new org.json.JSONObject();
                            jsonObject.put("dt", date);
                            jsonObject.put("t", tabIndex);
                            ItemListActivity.this.setProgressBarIndeterminateVisibility(true);
                            String res = NetworkUtils.httpPost("https://api.example/s/aph/order/list", jsonObject.toString());
                            ItemListActivity.this.setProgressBarIndeterminateVisibility(false);
                            jsonObject = new org.json.JSONObject(res);
                            OrderManager.loadOrderList(jsonObject, tabIndex);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    RecyclerView listView = (RecyclerView) findViewById(R.id.item_list);
                                    listView.getAdapter().notifyDataSetChanged();
                                    View emptyView = findViewById(R.id.ol_empty);
                                    Log.d("ol size", "" + OrderManager.getOrderCount());
                                    // Either the list or the empty view is shown, never both,
                                    // based on the order count just loaded.
                                    if (OrderManager.getOrderCount() > 0) {
                                        listView.setVisibility(View.VISIBLE);
                                        emptyView.setVisibility(View.GONE);
                                    } else {
                                        listView.setVisibility(View.GONE);
                                        emptyView.setVisibility(View.VISIBLE);
                                    }
                                    // Close warn
                                    findViewById(R.id.shop_close).setVisibility(OrderManager.getStatus() == 1 ? View.GONE : View.VISIBLE);
                                    // The reopen prompt appears only on the pending tab, so
                                    // browsing all orders of a closed shop does not trigger it.
                                    if (tabIndex == 0 && OrderManager.getStatus() != 1) {
                                        promptReopenShop();
                                    }
                                } catch (Exception error) {
                                    error.printStackTrace();
                                }
                            }
                        });
                        // Runs after the UI post on the same worker, so detail fetching starts
                        // with the fresh list in OrderManager.
                        ItemListActivity.this.preloadOrderDetails();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Title-only alert with a single OK button, used for warnings that need an explicit
     * acknowledgement.
     */
    public void showAlert(String msg) {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ItemListActivity.this);
            alertDialogBuilder.setTitle(msg);
            alertDialogBuilder.setPositiveButton("确定", null);
            alertDialogBuilder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests shop status n on a worker thread; callers pass 1 to open and 2 to close. It does
     * nothing when n already matches. A non-zero code changes no local state. Code 0 stores n and
     * posts the close-banner update with a toast.
     */
    public void switchShopStatus(final int n) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (n == OrderManager.getStatus()) {
                        return;
                    }
                    org.json.JSONObject jsonObject = new org.json.JSONObject();
                    jsonObject.put("status", n);
                    String res = NetworkUtils.httpPost("https://api.example/s/aph/shop/switch", jsonObject.toString());
                    jsonObject = new org.json.JSONObject(res);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        OrderManager.setStatus(n);
                        Runnable updateRunnable = new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.shop_close).setVisibility(OrderManager.getStatus() == 1 ? View.GONE : View.VISIBLE);
                                String toastMsg = n == 1 ? "店铺已开启" : "店铺已关闭";
                                Toast.makeText(instance, toastMsg, Toast.LENGTH_LONG).show();
                            }
                        };
                        mainHandler.post(updateRunnable);
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Request code 100 only logs the result code. Other codes are left to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 100) {
            Log.d("INFO", "" + resultCode);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        android.view.MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Picker months are 0-based while OrderManager stores 1-based months, so the stored month is
     * compared as month - 1. Stored month 3 and picker month 2, for example, count as equal. Only
     * a real change updates the date and refreshes.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int cy, int cm, int cd) {
        int year = OrderManager.year;
        int month = OrderManager.month;
        int day = OrderManager.day;
        if (cy != year || cm != month - 1 || cd != day) {
            OrderManager.year = cy;
            OrderManager.month = cm + 1;
            OrderManager.day = cd;
            this.refreshOrders();
        }
    }

    /**
     * Unregistering the receiver here ends the registrations made in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Account, sync, goods list, shop status and relogin entries are shown only with a session.
     * invalidateOptionsMenu after login or logout runs this again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int sz = menu.size();
        for (int i = 0; i < sz; i++) {
            MenuItem item = menu.getItem(i);
            switch (item.getItemId()) {
                case R.id.menu_account:
                case R.id.menu_sync:
                case R.id.menu_gl:
                case R.id.menu_shop_status:
                case R.id.menu_login:
                    item.setVisible(AppSettings.hasSession());
                    break;
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returning to the screen asks for a throttled reload. It also rebuilds the picker so it opens
     * at the currently stored date.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.loadOrders(false);
        datePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, ItemListActivity.this, OrderManager.year, OrderManager.month - 1, OrderManager.day);
    }

    /**
     * UpdateChecker runs on its own thread so that the menu and onCreate never wait on the
     * network.
     */
    public void checkUpdate() {
        Thread thread = new Thread(new UpdateChecker(this));
        thread.start();
    }

    /**
     * Non-cancelable prompt whose OK asks for status 1 (open).
     */
    public void promptReopenShop() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("店铺已关闭，是否开启");
            builder.setCancelable(false);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ItemListActivity.this.switchShopStatus(1);
                }
            });
            builder.setNegativeButton("取消", null);
            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Services start and the notification check runs whether the permissions are granted or
     * denied. Only the path differs: they start immediately when everything is already held, or
     * through the helper's callback otherwise.
     */
    public void requestPermissions() {
        try {
            String[] permissions = {Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.CALL_PHONE};
            if (PermissionHelper.hasPermissions(this, permissions)) {
                startBackgroundServices();
                checkNotificationPermission();
            } else {
                PermissionHelper.requestPermissions(this, new PermissionCallback() {
                    @Override
                    public void onPermissionDenied(String[] permissions) {
                        Log.d("INFO", "permissionDenied");
                        ItemListActivity.this.startBackgroundServices();
                        ItemListActivity.this.checkNotificationPermission();
                    }

                    @Override
                    public void onPermissionGranted(String[] permissions) {
                        Log.d("INFO", "permissionGranted");
                        ItemListActivity.this.startBackgroundServices();
                        ItemListActivity.this.checkNotificationPermission();
                    }
                }, permissions);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posted to the main thread to set the send-code button label. For example, n of 60 shows
     * "60秒", and 0 or less restores the original text.
     */
    public class CountdownTask implements Runnable {
        public int n;

        public CountdownTask(int n) {
            this.n = n;
        }

        @Override
        public void run() {
            Button loginBtn = (Button) findViewById(R.id.login_btn_vc);
            String btnText = "获取验证码";
            if (n > 0) {
                btnText = n + "秒";
            }
            loginBtn.setText(btnText);
        }
    }

    /**
     * Ends any running countdown before replacing the thread. The flag is set just before start,
     * so the new loop sees it as true.
     */
    public synchronized void startCountdown() {
        try {
            this.stopCountdown();
            countdownThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Posts 60 down to 1, one per second. After the loop ends, whether by count,
                    // stop or interruption, a final task with 0 restores the button label.
                    int n = 60;
                    while (countdownRunning && n > 0) {
                        try {
                            CountdownTask task = new CountdownTask(n);
                            mainHandler.post(task);
                            Thread.sleep(1000L);
                            n--;
                        } catch (Exception error) {
                            error.printStackTrace();
                            break;
                        }
                    }
                    CountdownTask task = new CountdownTask(0);
                    mainHandler.post(task);
                }
            });
            countdownRunning = true;
            countdownThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Measures the screen once for row layout. contentWidth is half the screen width minus 32dp:
     * 1080px wide at density 3 gives 540 - 96 = 444px. The paddings then become 36px and 48px.
     */
    public void initDisplayMetrics() {
        try {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            contentWidth = (size.x >> 1) - (int) (dm.density * 32);
            padding12 = (int) (dm.density * 12);
            padding16 = (int) (dm.density * 16);
            itemTextView = (TextView) findViewById(R.id.cl_name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Fetches full details for the next block of ten orders and then advances OrderManager's
     * pending counter, which is also what widens getItemCount. Orders already held in OrderManager
     * are skipped, and each fetched order redraws only its own row.
     */
    public synchronized void preloadOrderDetails() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int orderCount = OrderManager.getOrderCount();
                    int pendingCount = OrderManager.getPendingCount();
                    // Example with 25 orders: pending 0 gives preloadCount 10 and x = -15, so rows
                    // 0–9 are fetched. Pending 1 gives 20 and x = -5, so rows 10–19. Pending 2
                    // gives 30 and x = 5, so rows 20–24. Pending 3 gives 40 and x = 15 ≥ 10, so
                    // nothing is fetched and the counter stops growing.
                    int next = pendingCount + 1;
                    int preloadCount = next * 10;
                    int x = preloadCount - orderCount;
                    if (x < 10) {
                        // load details for the current page only
                        if (x <= 0) {
                            orderCount = preloadCount;
                        }
                        for (int i = pendingCount * 10; i < orderCount; i++) {

                            OrderManager.Order order = OrderManager.getOrder(i);
                            if (!OrderManager.containsOrder(order.orderNo)) {
                                String res = NetworkUtils.httpGet("https://storage.example/d/" + order.orderNo);
                                org.json.JSONObject jsonObject = new org.json.JSONObject(res);
                                OrderManager.updateOrder(i, jsonObject);

                                // The loop index changes every pass and cannot be captured by an
                                // anonymous class. This class copies it through its constructor,
                                // so each posted update targets the row it fetched.
                                class NotifyItemRunnable implements Runnable {
                                    private final int position;

                                    public NotifyItemRunnable(int p) {
                                        this.position = p;
                                    }

                                    @Override
                                    public void run() {
                                        try {
                                            instance.orderAdapter.notifyItemChanged(position);
                                        } catch (Exception err) {
                                            err.printStackTrace();
                                        }
                                    }
                                }
                                runOnUiThread(new NotifyItemRunnable(i));
                            }
                        }
                        // Advances only when this block had rows to fetch. A block that throws
                        // part-way never reaches this line and is retried by the next call.
                        OrderManager.incrementPending();
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Fetches the shop name on a worker thread and stores and saves it in OrderManager. It then
     * sets it as the toolbar title on the main thread. An empty or unparsable response leaves the
     * title unchanged.
     */
    public void loadShopName() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String res = NetworkUtils.httpGet("https://api.example/s/aph/shop/name");
                if (res.length() > 0) {
                    try {
                        org.json.JSONObject jsonObject = new org.json.JSONObject(res);
                        String name = jsonObject.getString("name");
                        OrderManager.setShopName(name);
                        OrderManager.saveShopName(instance);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                                    ItemListActivity.this.setSupportActionBar(toolbar);
                                    toolbar.setTitle(OrderManager.getShopName());
                                } catch (Exception error) {
                                    Log.d("loadShopInfo", error.getMessage());
                                }
                            }
                        });
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Opens AccountActivity on top of this screen.
     */
    public void openAccount() {
        Intent intent = new Intent(this, AccountActivity.class);
        startActivity(intent);
    }

    /**
     * Binds one order's item lines from the given row layout into name, "x"+quantity and
     * "¥"+amount. A recycled view is reused instead of inflated again. On failure the error is
     * logged and the view is returned as it is.
     */
    public static class ClItemAdapter extends ArrayAdapter<OrderManager.OrderItem> {
        public int resourceId;

        public ClItemAdapter(Context context, int resource, List<OrderManager.OrderItem> objects) {
            super(context, resource, objects);
            resourceId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cnv = convertView;
            try {
                OrderManager.OrderItem clItem = getItem(position);
                if (cnv == null) {
                    cnv = LayoutInflater.from(getContext()).inflate(this.resourceId, parent, false);
                }
                TextView clName = (TextView) cnv.findViewById(R.id.cl_name);
                clName.setText(clItem.itemName);
                TextView clNum = (TextView) cnv.findViewById(R.id.cl_num);
                clNum.setText("x" + clItem.quantity);
                TextView clTp = (TextView) cnv.findViewById(R.id.cl_tp);
                clTp.setText("¥" + clItem.amount);
            } catch (Exception ex) {
                Log.d("ClItemAdapter->getView", ex.getMessage());
            }
            return cnv;
        }
    }

    /**
     * Reads every row from OrderManager's shared list by position and holds no list of its own.
     * The constructor registers the adapter in activity.orderAdapter, so other code can redraw
     * single rows.
     */
    public static class OrderAdapter extends RecyclerView.Adapter {
        public final ItemListActivity activity;

        public OrderAdapter(ItemListActivity ctx, boolean isTablet) {
            ctx.orderAdapter = this;
            activity = ctx;
        }

        @Override
        public int getItemCount() {
            // Shows at most (pending + 1) × 10 rows. With 25 orders, pending 1 shows 20 rows and
            // pending 2 shows all 25.
            int orderCount = OrderManager.getOrderCount();
            int pendingCount = OrderManager.getPendingCount();
            int totalCount = (pendingCount + 1) * 10;
            if (totalCount > orderCount) {
                return orderCount;
            }
            return totalCount;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_content, parent, false);
            return new OrderViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            OrderViewHolder orderHolder = (OrderViewHolder) holder;
            try {
                OrderManager.Order order = OrderManager.getOrder(position);
                int status = order.status;
                orderHolder.deviceIndexText.setText("#" + order.deviceIndex);
                orderHolder.xpOkText.setText(order.isXpOk ? "" : "未打印");
                orderHolder.statusText.setText(order.statusText);
                orderHolder.noteText.setText("备注：" + order.note);
                orderHolder.orderIdText.setText("单号：" + order.orderNo);
                orderHolder.createTimeText.setText("下单：" + order.createTime);
                orderHolder.userText.setText("顾客：" + order.customerNameAbbr + "（" + order.phoneAbbr + "）");
                // Status 3 always hides the address but keeps the customer call button. Other
                // statuses hide address and call only when contactHidden is set.
                if (status == 3) {
                    orderHolder.addressText.setText("地址：已隐藏");
                    orderHolder.addressText.setTextColor(activity.getResources().getColor(R.color.colorGray));
                    orderHolder.userText.setTextColor(activity.getResources().getColor(R.color.colorBlack));
                    orderHolder.userCallButton.setVisibility(View.VISIBLE);
                } else {
                    if (order.contactHidden) {
                        orderHolder.addressText.setText("地址：已隐藏");
                        orderHolder.addressText.setTextColor(activity.getResources().getColor(R.color.colorGray));
                        orderHolder.userText.setTextColor(activity.getResources().getColor(R.color.colorGray));
                        orderHolder.userCallButton.setVisibility(View.GONE);
                    } else {
                        orderHolder.addressText.setText("地址：" + order.address);
                        orderHolder.addressText.setTextColor(activity.getResources().getColor(R.color.colorBlack));
                        orderHolder.userText.setTextColor(activity.getResources().getColor(R.color.colorBlack));
                        orderHolder.userCallButton.setVisibility(View.VISIBLE);
                    }
                }
                // The rider line appears only when a rider phone is present. A timed-out order
                // grays it and removes the call button.
                if (order.riderPhoneAbbr.length() > 0) {
                    orderHolder.itemView.findViewById(R.id.ol_layout_rider).setVisibility(View.VISIBLE);
                    orderHolder.riderText.setText("骑手：" + order.riderNameAbbr + "（" + order.riderPhoneAbbr + "）");
                    if (order.isTimeout) {
                        orderHolder.riderText.setTextColor(activity.getResources().getColor(R.color.colorGray));
                        orderHolder.riderCallButton.setVisibility(View.GONE);
                    } else {
                        orderHolder.riderText.setTextColor(activity.getResources().getColor(R.color.colorBlack));
                        orderHolder.riderCallButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    orderHolder.itemView.findViewById(R.id.ol_layout_rider).setVisibility(View.GONE);
                }
                ArrayList<OrderManager.OrderItem> itemList = order.items;
                // Each bind builds a fresh item adapter and then fixes the inner list's height so
                // every item is visible inside the row.
                if (itemList != null) {
                    ClItemAdapter adapter = new ClItemAdapter(orderHolder.itemView.getContext(), R.layout.cl, itemList);
                    orderHolder.clListView.setAdapter(adapter);
                    ItemListActivity.adjustListViewHeight(orderHolder.clListView, itemList);
                } else {
                    Log.d("ERROR", "cl is null");
                }
                orderHolder.boxFeeText.setText("¥" + order.boxFee);
                orderHolder.deliveryFeeText.setText("¥" + order.deliveryFeeText);
                if (order.hasMjFee) {
                    orderHolder.mjFeeText.setText("-¥" + order.mjFee);
                    orderHolder.mjFeeLayout.setVisibility(View.VISIBLE);
                } else {
                    orderHolder.mjFeeLayout.setVisibility(View.GONE);
                }
                orderHolder.discountText.setText("-¥" + order.discount);
                orderHolder.payFeeText.setText("¥" + order.payFee);
                orderHolder.gpText.setText("¥" + order.totalAmount);
                orderHolder.hdDeliveryFeeText.setText("-¥" + order.hdDeliveryFee);
                orderHolder.hdServiceFeeText.setText("-¥" + order.spFee);
                // Surcharge, discount amount and coupon are optional. A null value hides the whole
                // line instead of printing "¥null".
                if (order.surcharge != null) {
                    orderHolder.hdDeliveryFeeBtLayout.setVisibility(View.VISIBLE);
                    orderHolder.hdDeliveryFeeBtText.setText("¥" + order.surcharge);
                } else {
                    orderHolder.hdDeliveryFeeBtLayout.setVisibility(View.GONE);
                }
                if (order.discountAmount != null) {
                    orderHolder.moreFeeLayout.setVisibility(View.VISIBLE);
                    orderHolder.moreFeeText.setText("¥" + order.discountAmount);
                } else {
                    orderHolder.moreFeeLayout.setVisibility(View.GONE);
                }
                orderHolder.spNetText.setText("¥" + order.spNet);
                if (order.coupon != null) {
                    orderHolder.cpFeeText.setText("-¥" + order.coupon.value);
                    orderHolder.cpFeeLayout.setVisibility(View.VISIBLE);
                } else {
                    orderHolder.cpFeeLayout.setVisibility(View.GONE);
                }
                // Statuses 3 and 4 draw the status text in red and all others in black.
                if (status == 4 || status == 3) {
                    orderHolder.statusText.setTextColor(activity.getResources().getColor(R.color.colorRed));
                } else {
                    orderHolder.statusText.setTextColor(activity.getResources().getColor(R.color.colorBlack));
                }
                // Refund is offered from status 3 upward, except 8 and 10, and only if no refund
                // has happened yet. Status 5 with refundCount 0 gets the colored icon, while
                // status 8, or any order with refundCount 1, gets the gray one.
                boolean refundable = status >= 3 && status != 8 && status != 10 && order.refundCount <= 0;
                if (refundable) {
                    orderHolder.refundButton.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.refund));
                } else {
                    orderHolder.refundButton.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.refund_gray));
                }
                // The cancel/accept area is shown only for status 3.
                if (status == 3) {
                    orderHolder.recvLayout.setVisibility(View.VISIBLE);
                } else {
                    orderHolder.recvLayout.setVisibility(View.GONE);
                }
                // Each clickable view carries the bound order in its tag, so the shared listeners
                // act on the order now shown and not on the one the holder was first created for.
                orderHolder.userLayout.setTag(order);
                orderHolder.riderLayout.setTag(order);
                orderHolder.orderIdCopyView.setTag(order);
                orderHolder.printerButton.setTag(order);
                orderHolder.refundButton.setTag(order);
                orderHolder.cancelButton.setTag(order);
                orderHolder.acceptButton.setTag(order);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Looks up all row views once per holder. It attaches one listener of each kind, built
         * from the holder, which later read the order from the clicked view's tag.
         */
        public class OrderViewHolder extends RecyclerView.ViewHolder {
            public final TextView deviceIndexText;
            public final TextView xpOkText;
            public final TextView statusText;
            public final TextView noteText;
            public final TextView userText;
            public final View userLayout;
            public final TextView riderText;
            public final View riderLayout;
            public final ListView clListView;
            public final TextView boxFeeText;
            public final TextView deliveryFeeText;
            public final TextView mjFeeText;
            public final View mjFeeLayout;
            public final TextView discountText;
            public final TextView payFeeText;
            public final TextView gpText;
            public final TextView hdDeliveryFeeBtText;
            public final View hdDeliveryFeeBtLayout;
            public final TextView hdDeliveryFeeText;
            public final TextView hdServiceFeeText;
            public final TextView spNetText;
            public final View moreFeeLayout;
            public final TextView moreFeeText;
            public final View cpFeeLayout;
            public final TextView cpFeeText;
            public final TextView orderIdText;
            public final View orderIdCopyView;
            public final TextView createTimeText;
            public final TextView addressText;
            public final ImageView userCallButton;
            public final ImageView riderCallButton;
            public final ImageView printerButton;
            public final ImageView refundButton;
            public final View recvLayout;
            public final Button cancelButton;
            public final Button acceptButton;
            public boolean printing = false;

            public OrderViewHolder(View view) {
                super(view);
                deviceIndexText = (TextView) view.findViewById(R.id.ol_didx);
                xpOkText = (TextView) view.findViewById(R.id.ol_xpok);
                statusText = (TextView) view.findViewById(R.id.ol_status);
                noteText = (TextView) view.findViewById(R.id.ol_note);
                addressText = (TextView) view.findViewById(R.id.ol_addr);
                userLayout = view.findViewById(R.id.ol_layout_user);
                userText = (TextView) view.findViewById(R.id.ol_user);
                userCallButton = (ImageView) view.findViewById(R.id.ol_user_call);
                riderLayout = view.findViewById(R.id.ol_layout_rider);
                riderText = (TextView) view.findViewById(R.id.ol_rider);
                riderCallButton = (ImageView) view.findViewById(R.id.ol_rider_call);
                clListView = (ListView) view.findViewById(R.id.ol_cl);
                boxFeeText = (TextView) view.findViewById(R.id.ol_boxfee);
                deliveryFeeText = (TextView) view.findViewById(R.id.ol_psfee);
                mjFeeLayout = view.findViewById(R.id.ol_layout_mjfee);
                mjFeeText = (TextView) view.findViewById(R.id.ol_mjfee);
                discountText = (TextView) view.findViewById(R.id.ol_hdyh);
                cpFeeLayout = view.findViewById(R.id.ol_layout_cp_f);
                cpFeeText = (TextView) view.findViewById(R.id.ol_cp_fee_f);
                payFeeText = (TextView) view.findViewById(R.id.ol_payfee);
                gpText = (TextView) view.findViewById(R.id.ol_gp);
                hdDeliveryFeeText = (TextView) view.findViewById(R.id.ol_hdpsfee);
                hdDeliveryFeeBtLayout = view.findViewById(R.id.ol_layout_hdpsfeebt);
                hdDeliveryFeeBtText = (TextView) view.findViewById(R.id.ol_hdpsfeebt);
                hdServiceFeeText = (TextView) view.findViewById(R.id.ol_hdsfee);
                spNetText = (TextView) view.findViewById(R.id.ol_spnet);
                moreFeeLayout = view.findViewById(R.id.ol_layout_morefee);
                moreFeeText = (TextView) view.findViewById(R.id.ol_morefee);
                orderIdText = (TextView) view.findViewById(R.id.ol_id);
                orderIdCopyView = view.findViewById(R.id.ol_id_copy);
                createTimeText = (TextView) view.findViewById(R.id.ol_ct);
                printerButton = (ImageView) view.findViewById(R.id.ol_printer);
                refundButton = (ImageView) view.findViewById(R.id.ol_refund);
                recvLayout = view.findViewById(R.id.ol_layout_recv);
                cancelButton = (Button) view.findViewById(R.id.ol_btn_cancel);
                acceptButton = (Button) view.findViewById(R.id.ol_btn_recv);
                userLayout.setOnClickListener(new CallCustomerListener(this));
                riderLayout.setOnClickListener(new CallRiderListener(this));
                orderIdCopyView.setOnClickListener(new CopyTextListener(this));
                printerButton.setOnClickListener(new PrintReceiptListener(this));
                refundButton.setOnClickListener(new RefundClickListener(this));
                cancelButton.setOnClickListener(new CancelOrderListener(this));
                acceptButton.setOnClickListener(new AcceptOrderListener(this));
            }
        }
    }
}
