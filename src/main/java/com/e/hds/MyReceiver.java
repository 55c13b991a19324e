/*
 * On a boot-completed broadcast, opens ItemListActivity and starts WorkService; other actions are
 * ignored.
 */
package com.e.hds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.e.hds.service.WorkService;

public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 开机启动，在广播里面添加代码，即开机自动 执行的内容
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            try {
                Intent launchIntent = new Intent(context, ItemListActivity.class);
                // A receiver's context is not an activity, so starting an activity from it needs a
                // new task.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A separate try block, so a failed activity launch still lets the service start.
            try {
                Intent svIntent = new Intent(context, WorkService.class);
                svIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // From Android O, starting a service from the background needs
                // startForegroundService, and the service must then call startForeground soon
                // after.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(svIntent);
                } else {
                    context.startService(svIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
