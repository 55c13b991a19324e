/*
 * Gives the app's two kinds of alert: notifications posted through NotificationManager and short
 * tones from one shared ToneGenerator. Every public entry point reaches init first, so on Android
 * 8.0 and later the channel exists before a notification is posted, and the tone generator is
 * built lazily when first needed. Errors from the system services are printed and swallowed, so no
 * alert throws to its caller.
 */
package app.network.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;

import com.e.hds.ItemListActivity;
import com.e.hds.R;

/**
 * Tells the user about orders: notifications on the "HDSNotice" channel and tones on the
 * notification stream.
 */
public class NoticeSender {
    private static final String CHANNEL_ID = "HDSNotice";
    /**
     * Created once by init and reused for every tone; it stays null if its constructor throws, and
     * each later init tries again.
     */
    private static ToneGenerator toneGenerator;

    /**
     * Synchronized on the class, so two threads cannot both see a null generator and build two.
     */
    public static synchronized void init(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "订单提醒", NotificationManager.IMPORTANCE_HIGH);
                ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            }
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // new orders: a tone the user hears
    public static void playAudioTip(Context ctx) {
        playTone(ctx, ToneGenerator.TONE_PROP_BEEP2, 1000);
    }

    // an order still not printed: a notification and a longer tone
    public static void noticePrinting(Context ctx) {
        // Ids 3 and 4 differ, so this notice and the start notice appear side by side, while
        // posting id 4 again replaces the earlier not-printed notice instead of adding another.
        notify(ctx, 4, "有订单未打印", "请检查打印机是否正常工作");
        playTone(ctx, ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 2000);
    }

    // at start: a notification that orders are being taken
    public static void sendNotice(Context ctx) {
        notify(ctx, 3, "接单中...", "请保持应用运行，以便及时接收新订单");
    }

    /**
     * Holds the class lock across init and startTone; init locks the same class, which Java lets
     * the same thread take again.
     */
    private static synchronized void playTone(Context ctx, int tone, int durationMs) {
        init(ctx);
        try {
            toneGenerator.startTone(tone, durationMs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void notify(Context ctx, int id, String title, String text) {
        try {
            init(ctx);
            PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, ItemListActivity.class), 0);
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(ctx, CHANNEL_ID) : new Notification.Builder(ctx);
            Notification notification = builder.setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.icon16)
                    .build();
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
