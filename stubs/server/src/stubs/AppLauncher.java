/*
 * The start: runs the app in its host here, Robolectric, doing the host's part and no more. It
 * starts the shop server stand-in (on the port of -Dhds.server), launches ItemListActivity as the
 * system launches an app, starts the services and activities the app asks for, answers the
 * permission prompt as the user would (-Dlaunch.permissions=deny refuses), runs the main looper
 * for -Dlaunch.seconds (default 20) and prints the app's log, its toasts, each dialog as it opens,
 * each notification as it is posted or changed, the clipboard's text when the app sets it, the
 * intents it sends outside (with their data) and, at the end, the visible screen.
 * -Dlaunch.steps plays a user's taps, separated by ';':
 *   type:<view id>=<text>   (text "sms" types the code the server last sent to login_tel)
 *   click:<view id>[#n]     (the n-th visible view with that id, from 1, e.g. a row's button; the tap
 *                            goes to the clickable view under it, as a finger's would)
 *   scroll:<list id>=<position>|end|top   (swipes the list until that row shows, or to its end or top)
 *   menu:<menu item id>     (opens the options menu; an item the app hides is not tapped)
 *   dialog:ok | dialog:cancel | dialog:item=<n> | dialog:text=<text> | dialog:switch
 *   date:<yyyy-mm-dd>       (sets the open date picker to that day and confirms it)
 *   wait:<seconds>          back          screen
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.e.hds.ItemListActivity;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    final Application app = RuntimeEnvironment.getApplication();
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    ShopServer server;
    final Map<String, Notification> notices = new HashMap<>();
    int toasts = 0;
    Dialog dialog;
    boolean dialogShown;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                System.out.println("[launcher] clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
            }
        });
        String address = System.getProperty("hds.server", "");
        if (address.length() > 0) {
            server = ShopServer.start(URI.create(address).getPort());
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, ItemListActivity.class.getName());
        open(launch);
        pump(2);
        for (String step : System.getProperty("launch.steps", "").split(";")) {
            if (step.trim().length() > 0) {
                System.out.println("[launcher] step " + step.trim());
                play(step.trim());
                pump(1);
            }
        }
        pump(Integer.parseInt(System.getProperty("launch.seconds", "20")));
        screen();
        if (server != null) server.stop();
    }

    Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Only pause is called on the activity below. On Android it would also be stopped once
        // covered, and restarted and started again before the resume when it comes back to the
        // top.
        if (!activities.isEmpty()) activities.get(activities.size() - 1).pause();
        activities.add(Robolectric.buildActivity(cls, intent).setup());
        System.out.println("[launcher] activity " + cls.getSimpleName());
    }

    // runs the main looper for the given seconds, doing the system's part between turns
    void pump(int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));  // frames run too
            host();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    void host() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = services.get(cls);
            if (service == null) {
                System.out.println("[launcher] service " + cls.getSimpleName());
                services.put(cls, service = Robolectric.buildService(cls, intent).create());
            }
            // Every start is delivered with flags 0 and startId 1, whereas Android gives each
            // start a new, increasing startId; a service calling stopSelf(startId) sees the same
            // id each time here.
            service.startCommand(0, 1);
        }
        ShadowActivity.IntentForResult started;
        // the started activities are kept for the whole app; the prompt answers the one on top
        while ((started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            intent = started.intent;
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                open(intent);
            } else if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                // the system's permission prompt, answered as the user would
                String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                boolean grant = !"deny".equals(System.getProperty("launch.permissions"));
                System.out.println("[launcher] permissions " + (grant ? "granted" : "denied"));
                int[] results = new int[names.length];
                // The results array starts as zeros, which is PERMISSION_GRANTED, so granting
                // leaves it as it is. Unlike the system prompt, all names are granted or all
                // refused together, with no choice per permission.
                if (grant) {
                    shadowOf(app).grantPermissions(names);
                } else {
                    java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                top().onRequestPermissionsResult(started.requestCode, names, results);
            } else {
                // Intents for other apps are only printed. Nothing handles them, so the app never
                // gets a result or sees another activity come on top, as it would on a device.
                System.out.println("[launcher] intent out " + intent.getAction() + " " + intent.getDataString() + " " + intent.getExtras());
            }
        }
        while (activities.size() > 1 && top().isFinishing()) {
            activities.remove(activities.size() - 1).pause().stop().destroy();
            activities.get(activities.size() - 1).resume();
            System.out.println("[launcher] back to " + top().getClass().getSimpleName());
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[launcher] toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        boolean opened = latest != null && latest.isShowing() && (latest != dialog || !dialogShown);
        dialog = latest;
        dialogShown = latest != null && latest.isShowing();
        if (opened) {
            ShadowAlertDialog shadow = shadowOf(latest);
            System.out.println("[launcher] dialog: " + shadow.getTitle() + " " + text(latest.getButton(DialogInterface.BUTTON_POSITIVE))
                    + " " + text(latest.getButton(DialogInterface.BUTTON_NEGATIVE))
                    + (latest.getListView() != null ? " " + java.util.Arrays.toString(shadow.getItems()) : ""));
        }
        for (StatusBarNotification posted : shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            Notification n = posted.getNotification();
            if (notices.put(posted.getTag() + "#" + posted.getId(), n) == n) continue;
            System.out.println("[launcher] notification: " + n.extras.get(Notification.EXTRA_TITLE) + " " + n.extras.get(Notification.EXTRA_TEXT));
        }
    }

    void play(String step) throws Exception {
        String verb = step.substring(0, step.indexOf(':') < 0 ? step.length() : step.indexOf(':'));
        String arg = step.substring(Math.min(step.length(), verb.length() + 1));
        if (verb.equals("type")) {
            String name = arg.substring(0, arg.indexOf('='));
            String text = arg.substring(arg.indexOf('=') + 1);
            if (text.equals("sms")) {
                text = server.lastCode(((TextView) find(top(), "login_tel", 1)).getText().toString());
            }
            ((EditText) find(top(), name, 1)).setText(text);
        } else if (verb.equals("click")) {
            String[] parts = arg.split("#");
            View view = find(top(), parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            view.performClick();
        } else if (verb.equals("scroll")) {
            RecyclerView list = (RecyclerView) find(top(), arg.substring(0, arg.indexOf('=')), 1);
            scroll(list, arg.substring(arg.indexOf('=') + 1));
        } else if (verb.equals("menu")) {
            // the system builds and prepares the options menu each time it opens
            Menu menu = new PopupMenu(top(), top().getWindow().getDecorView()).getMenu();
            top().onCreateOptionsMenu(menu);
            top().onPrepareOptionsMenu(menu);
            MenuItem item = menu.findItem(app.getResources().getIdentifier(arg, "id", app.getPackageName()));
            if (item == null || !item.isVisible()) System.out.println("[launcher] menu item " + arg + " is not shown");
            else top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        } else if (verb.equals("date")) {
            String[] ymd = arg.split("-");
            DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
            picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else if (verb.equals("dialog")) {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (arg.equals("ok")) d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            else if (arg.equals("cancel")) d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            else if (arg.startsWith("item=")) shadowOf(d).clickOnItem(Integer.parseInt(arg.substring(5)));
            else if (arg.startsWith("text=")) first(shadowOf(d).getView(), EditText.class).setText(arg.substring(5));
            else if (arg.equals("switch")) first(shadowOf(d).getView(), CompoundButton.class).toggle();
        } else if (verb.equals("wait")) {
            pump(Integer.parseInt(arg));
        } else if (verb.equals("back")) {
            // The back step goes straight to the top activity; on a device, a showing dialog would
            // take the back press and be cancelled first.
            top().onBackPressed();
        } else if (verb.equals("screen")) {
            screen();
        }
    }

    // swipes a finger over most of the list's height, and lifts it still, until the target is reached
    void scroll(RecyclerView list, String to) throws Exception {
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        for (int swipes = 0; swipes < 100; swipes++) {
            int direction = to.equals("top") ? -1 : to.equals("end") ? 1
                    : Integer.parseInt(to) < layout.findFirstVisibleItemPosition() ? -1
                    : Integer.parseInt(to) > layout.findLastVisibleItemPosition() ? 1 : 0;
            if (direction == 0 || swipes > 0 && !list.canScrollVertically(direction)) break;
            float x = list.getWidth() / 2f, y = list.getHeight() * (direction > 0 ? 0.9f : 0.1f), step = direction * list.getHeight() * 0.08f;
            long down = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 10; i++) {
                list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y - i * step, 0));
            }
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, x, y - 10 * step, 0));
            pump(0);
        }
        System.out.println("[launcher] list " + app.getResources().getResourceEntryName(list.getId()) + " shows rows "
                + layout.findFirstVisibleItemPosition() + " to " + layout.findLastVisibleItemPosition());
    }

    // the user looks for the view for up to 5 seconds, while a list that is reloading fills again
    View find(Activity activity, String name, int nth) throws Exception {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        List<View> found = new ArrayList<>();
        for (int tries = 0; found.size() < nth && tries < 50; tries++) {
            if (tries > 0) pump(0);
            found.clear();
            collect(activity.getWindow().getDecorView(), id, found);
        }
        return found.get(nth - 1);
    }

    void collect(View view, int id, List<View> found) {
        if (!view.isShown()) return;
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    <T extends View> T first(View view, Class<T> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T child = first(((ViewGroup) view).getChildAt(i), cls);
                if (child != null) return child;
            }
        }
        return null;
    }

    String text(TextView view) {
        return view == null || view.getVisibility() != View.VISIBLE ? "" : "[" + view.getText() + "]";
    }

    // prints the visible texts of the screen on top
    void screen() {
        Activity activity = top();
        System.out.println("[launcher] screen " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        List<String> lines = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), lines);
        for (String line : lines) System.out.println("[launcher]   " + line);
    }

    void texts(View view, List<String> lines) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String name = "";
            try {
                if (view.getId() != View.NO_ID) name = app.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                // a view without a resource id
            }
            lines.add(name + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), lines);
        }
    }
}
