/*
 * Drives MainActivity and MyService under Robolectric and checks what a battery reading does to
 * the main screen's digits, battery image and charge mark, and to the service's single
 * notification. launch() builds both components before each test. battery() and send() then post a
 * sticky ACTION_BATTERY_CHANGED and idle the main looper so the registered receivers run before
 * any assertion, and the small helpers read the result back. Other tests click views or menu items
 * and inspect the intents, dialogs and toasts that Robolectric's shadows record, turning on
 * checkActivities(true) where the path for an intent nothing can handle is under test.
 */
package com.belmetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The app as Android starts it: MainActivity built by Robolectric, MyService built from the
 * intent that MainActivity started, and the battery state sent as the sticky ACTION_BATTERY_CHANGED
 * once both are created, as the system hands it over after onCreate returns.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryIndicatorTest {
    /**
     * Short aliases for the BatteryManager status codes that battery() puts into EXTRA_STATUS.
     */
    private static final int CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;
    private static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;
    private static final int FULL = BatteryManager.BATTERY_STATUS_FULL;
    private static final int UNKNOWN = BatteryManager.BATTERY_STATUS_UNKNOWN;

    private Application app;
    private ActivityController<MainActivity> activityController;
    private MainActivity activity;
    private Intent serviceIntent;
    /**
     * Kept so a test can destroy the service itself, since a stopService call from the activity is
     * only recorded by the shadow.
     */
    private ServiceController<MyService> serviceController;
    /**
     * Read by notification() to see what the service has posted.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so its onCreate has already
        // asked for the service by the next line.
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        // The shadow only records startService, and the service is then built from that same
        // intent, so whatever MainActivity puts in it reaches the service.
        serviceIntent = shadowOf(activity).getNextStartedService();
        // create() and then startCommand with flags 0 and start id 1 mirror the system's first
        // start of the service.
        serviceController = Robolectric.buildService(MyService.class, serviceIntent).create().startCommand(0, 1);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void battery(int level, int scale, int status) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // Both test classes set EXTRA_PRESENT to true for every normal reading;
        // absentBatteryLeavesScreenAndNotificationAsTheyWere shows that an intent lacking it, or
        // with it false, changes nothing.
        intent.putExtra(BatteryManager.EXTRA_PRESENT, true);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, scale);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        send(intent);
    }

    private void send(Intent intent) {
        // The sticky copy replaces any earlier one, and idle() runs the queued receiver calls on
        // the main looper; without it the assertions would read the state from before the
        // broadcast.
        app.sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int image(int id) {
        // Returns the resource id the view's drawable was loaded from, so tests can compare it
        // with R.drawable constants.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private Notification notification() {
        // Exactly one notification must exist, so a service that posted a new id for each reading
        // instead of replacing id 1 fails here.
        assertEquals(1, notifications.size());
        return notifications.getNotification(1);
    }

    private String title(Notification notification) {
        // String.valueOf turns any CharSequence into a plain String, and a missing title into the
        // text null, so assertEquals compares characters.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void mainScreenShowsTheBatteryPercent() {
        // 57 of 100 gives tens digit 5 and units digit 7 with the hundreds digit hidden, and the
        // charging status shows the charge mark.
        battery(57, 100, CHARGING);

        assertEquals(R.drawable.five, image(R.id.zari10));
        assertEquals(R.drawable.seven, image(R.id.zari1));
        assertEquals(View.INVISIBLE, visibility(R.id.zari100));
        assertEquals(View.VISIBLE, visibility(R.id.zari10));
        assertEquals(View.VISIBLE, visibility(R.id.zari1));
        assertEquals(R.drawable.battery5950, image(R.id.batteryindicator));
        assertEquals(View.VISIBLE, visibility(R.id.charge));
    }

    @Test
    public void screenStaysOn() {
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void serviceKeepsOneBatteryNotification() {
        battery(57, 100, DISCHARGING);
        Notification first = notification();
        assertEquals(R.drawable.notibattery57, first.icon);
        assertEquals("Battery 57%", title(first));
        // FLAG_NO_CLEAR keeps the notification from being removed when the user clears all
        // notifications.
        assertTrue((first.flags & Notification.FLAG_NO_CLEAR) != 0);

        // The second reading must replace the first: notification() still finds one entry, now
        // with the charging icon whose name ends in c and the Charging suffix.
        battery(58, 100, CHARGING);
        Notification second = notification();
        assertEquals(R.drawable.notibattery58c, second.icon);
        assertEquals("Battery 58% Charging", title(second));
    }

    @Test
    public void notificationTapOpensMainActivity() {
        battery(40, 100, DISCHARGING);

        assertTrue(shadowOf(notification().contentIntent).isActivity());
        // getSavedIntent returns the intent wrapped inside the PendingIntent.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        // Masking with the three flags checks that all of them are set while allowing any others.
        assertEquals(flags, tap.getFlags() & flags);
    }

    @Test
    public void closeStopsTheServiceAndItsNotification() {
        battery(40, 100, DISCHARGING);
        activity.findViewById(R.id.close).performClick();

        Intent stopped = shadowOf(activity).getNextStoppedService();
        assertEquals(MyService.class.getName(), stopped.getComponent().getClassName());
        // The shadow only records the stop, so the test destroys the service itself; the count
        // must drop to zero, and the next reading must post nothing.
        serviceController.destroy();
        assertEquals(0, notifications.size());
        battery(41, 100, DISCHARGING);
        assertEquals(0, notifications.size());
    }

    @Test
    public void batteryUseOpensThePowerUsageSummary() {
        Intent summary = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "PowerUsageSummary";
        // Without this entry the package manager resolves nothing for the summary intent; the next
        // test covers that case.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(summary, info);

        activity.findViewById(R.id.batteryuse).performClick();
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void batteryUseWithoutASummaryStartsNothing() {
        // With checkActivities on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, so this test passes only if the click starts nothing and lets
        // no exception escape.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.batteryuse).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void moreAppsListsTheAppsAndOpensTheTappedOne() {
        activity.findViewById(R.id.more).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("More apps", String.valueOf(shadowOf(dialog).getTitle()));

        ListAdapter rows = dialog.getListView().getAdapter();
        // Rows 0 and 7 are checked as the two ends of the eight entries.
        assertEquals(8, rows.getCount());
        View row = rows.getView(0, null, dialog.getListView());
        assertEquals("Table Clock", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(R.drawable.table, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        // Passing row 0 back as convertView checks that the adapter reuses it and rebinds the
        // title and icon for position 7.
        View recycled = rows.getView(7, row, dialog.getListView());
        assertSame(row, recycled);
        assertEquals("Sniper Shot Camera", ((TextView) recycled.findViewById(R.id.title)).getText().toString());
        assertEquals(R.drawable.sniper, shadowOf(((ImageView) recycled.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        shadowOf(dialog).clickOnItem(3);
        assertEquals("market://details?id=oops.stungun", shadowOf(activity).getNextStartedActivity().getDataString());

        // Second pass with resolution checked: the same tap must show the toast instead of
        // throwing.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.more).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(3);
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateAndRecommendOpenTheMarket() {
        // Menu item ids 1 and 2 lead to the app's own market details page and to a market search.
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals("market://details?id=com.belmetra", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        assertEquals("market://search?q=ExampleDeveloper", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateAndRecommendWithoutAMarketShowALongToast() {
        shadowOf(app).checkActivities(true);
        for (int item = 1; item <= 2; item++) {
            // Reset so each pass of the loop reads only its own toast.
            ShadowToast.reset();
            activity.onOptionsItemSelected(new RoboMenuItem(item));
            assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
            assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        }
    }

    @Test
    public void backFinishesTheActivityAndTheServiceGoesOn() {
        // Back finishes the activity, but the service is not stopped, so a later reading still
        // updates the notification.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStoppedService());
        battery(30, 100, DISCHARGING);
        assertEquals(R.drawable.notibattery30, notification().icon);
    }

    @Test
    public void adBannerIsRequestedAndDestroyedWithTheActivity() {
        AdView ad = activity.findViewById(R.id.adView1);
        assertNotNull(ad.getRequest());

        serviceController.destroy();
        // Destroying both components must destroy the ad view and leave no ACTION_BATTERY_CHANGED
        // receiver registered in the application, the service's included.
        activityController.pause().stop().destroy();
        assertTrue(ad.isDestroyed());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
    }

    @Test
    public void digitsForAHundredAndForOneDigit() {
        // 100 shows all three digits as 1, 0 and 0; the later reading of 5 hides both the hundreds
        // and tens digits.
        battery(100, 100, DISCHARGING);
        assertEquals(R.drawable.one, image(R.id.zari100));
        assertEquals(R.drawable.zero, image(R.id.zari10));
        assertEquals(R.drawable.zero, image(R.id.zari1));
        assertEquals(View.VISIBLE, visibility(R.id.zari100));
        assertEquals(R.drawable.battery10090, image(R.id.batteryindicator));
        assertEquals(R.drawable.notibattery100, notification().icon);

        battery(5, 100, DISCHARGING);
        assertEquals(R.drawable.five, image(R.id.zari1));
        assertEquals(View.INVISIBLE, visibility(R.id.zari100));
        assertEquals(View.INVISIBLE, visibility(R.id.zari10));
        assertEquals(View.VISIBLE, visibility(R.id.zari1));
        assertEquals(R.drawable.battery90, image(R.id.batteryindicator));
    }

    @Test
    public void percentIsLevelOverScale() {
        // The percent is level times 100 over scale: 150 × 100 / 200 = 75, giving digits 7 and 5,
        // the 75 icon and the title Battery 75%.
        battery(150, 200, DISCHARGING);
        assertEquals(R.drawable.seven, image(R.id.zari10));
        assertEquals(R.drawable.five, image(R.id.zari1));
        assertEquals(R.drawable.battery7970, image(R.id.batteryindicator));
        assertEquals(R.drawable.notibattery75, notification().icon);
        assertEquals("Battery 75%", title(notification()));
    }

    @Test
    public void absentBatteryLeavesScreenAndNotificationAsTheyWere() {
        battery(57, 100, CHARGING);
        // The first intent lacks EXTRA_PRESENT and EXTRA_SCALE, and the second adds EXTRA_PRESENT
        // as false; neither may overwrite the 57% charging state.
        Intent absent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        absent.putExtra(BatteryManager.EXTRA_LEVEL, 12);
        absent.putExtra(BatteryManager.EXTRA_STATUS, DISCHARGING);
        send(absent);
        absent.putExtra(BatteryManager.EXTRA_PRESENT, false);
        send(absent);

        assertEquals(R.drawable.five, image(R.id.zari10));
        assertEquals(R.drawable.seven, image(R.id.zari1));
        assertEquals(View.VISIBLE, visibility(R.id.charge));
        assertEquals(R.drawable.notibattery57c, notification().icon);
    }

    @Test
    public void chargeMarkShowsWhileChargingOrFull() {
        // FULL shows the charge mark just as CHARGING does, while DISCHARGING and UNKNOWN hide it,
        // even right after a charging reading.
        battery(100, 100, FULL);
        assertEquals(View.VISIBLE, visibility(R.id.charge));
        battery(99, 100, DISCHARGING);
        assertEquals(View.INVISIBLE, visibility(R.id.charge));
        battery(99, 100, CHARGING);
        battery(99, 100, UNKNOWN);
        assertEquals(View.INVISIBLE, visibility(R.id.charge));
    }

    @Test
    public void notificationSetFollowsStatusAndUnknownKeepsTheLast() {
        // Unlike the mark on the main screen, the notification keeps its last charging choice when
        // the status is UNKNOWN: at 98 it stays on the c icon and the Charging title.
        battery(100, 100, FULL);
        assertEquals(R.drawable.notibattery100c, notification().icon);
        battery(99, 100, DISCHARGING);
        assertEquals(R.drawable.notibattery99, notification().icon);
        battery(98, 100, CHARGING);
        battery(98, 100, UNKNOWN);
        assertEquals(R.drawable.notibattery98c, notification().icon);
        assertEquals("Battery 98% Charging", title(notification()));
    }
}
