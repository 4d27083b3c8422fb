package com.belmetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: the launcher's MainActivity, the MyService that it starts,
 * and one battery state handed over as the system does after both are created. Prints what the
 * main screen and the notification show. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildService(MyService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_PRESENT, true);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 57);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        activity.sendStickyBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();

        Resources res = activity.getResources();
        StringBuilder screen = new StringBuilder("Main screen:");
        for (int id : new int[] {R.id.zari100, R.id.zari10, R.id.zari1, R.id.batteryindicator, R.id.charge}) {
            ImageView view = activity.findViewById(id);
            screen.append(' ').append(res.getResourceEntryName(id)).append('=').append(view.getVisibility() == View.VISIBLE
                    ? res.getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId()) : "hidden");
        }
        System.out.println(screen);
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ", icon " + res.getResourceEntryName(notification.icon));
    }
}
