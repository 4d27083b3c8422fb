/*
 * Keeps a status-bar notification showing the battery percentage and charging state while the
 * service runs. onCreate builds two 101-entry icon tables, registers a battery receiver and gets
 * the notification manager. Each battery-changed broadcast then sets ratio and isCharging and
 * posts a notification under the fixed id NAPNOTI, replacing the previous one. onDestroy
 * unregisters the receiver and then cancels that id. MainActivity starts the service and stops it
 * from its close button, and tapping the notification reopens MainActivity.
 */
package com.belmetra;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

public class MyService extends Service {
	private NotificationManager mNotiManager;
	private PendingIntent content;
	private Notification noti;
	private boolean isCharging;
	private int[] chargebattery;
	private int[] nochargebattery;
	private static final int NAPNOTI = 1;
	private int plug;
	private int status;
	private int scale;
	private int level;
	private int ratio;
	
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

	public void onCreate() {
	    // Icons for the charging state, indexed directly by percentage: index 57 is the icon for
	    // 57%. The 101 entries cover 0 to 100.
	    chargebattery = new int[] {R.drawable.notibattery0c, R.drawable.notibattery1c, R.drawable.notibattery2c, R.drawable.notibattery3c,R.drawable.notibattery4c,R.drawable.notibattery5c,R.drawable.notibattery6c,R.drawable.notibattery7c,R.drawable.notibattery8c,R.drawable.notibattery9c,
				R.drawable.notibattery10c, R.drawable.notibattery11c, R.drawable.notibattery12c, R.drawable.notibattery13c,R.drawable.notibattery14c,R.drawable.notibattery15c,R.drawable.notibattery16c,R.drawable.notibattery17c,R.drawable.notibattery18c,R.drawable.notibattery19c,
				R.drawable.notibattery20c, R.drawable.notibattery21c, R.drawable.notibattery22c, R.drawable.notibattery23c,R.drawable.notibattery24c,R.drawable.notibattery25c,R.drawable.notibattery26c,R.drawable.notibattery27c,R.drawable.notibattery28c,R.drawable.notibattery29c,
				R.drawable.notibattery30c, R.drawable.notibattery31c, R.drawable.notibattery32c, R.drawable.notibattery33c,R.drawable.notibattery34c,R.drawable.notibattery35c,R.drawable.notibattery36c,R.drawable.notibattery37c,R.drawable.notibattery38c,R.drawable.notibattery39c,
				R.drawable.notibattery40c, R.drawable.notibattery41c, R.drawable.notibattery42c, R.drawable.notibattery43c,R.drawable.notibattery44c,R.drawable.notibattery45c,R.drawable.notibattery46c,R.drawable.notibattery47c,R.drawable.notibattery48c,R.drawable.notibattery49c,
				R.drawable.notibattery50c, R.drawable.notibattery51c, R.drawable.notibattery52c, R.drawable.notibattery53c,R.drawable.notibattery54c,R.drawable.notibattery55c,R.drawable.notibattery56c,R.drawable.notibattery57c,R.drawable.notibattery58c,R.drawable.notibattery59c,
				R.drawable.notibattery60c, R.drawable.notibattery61c, R.drawable.notibattery62c, R.drawable.notibattery63c,R.drawable.notibattery64c,R.drawable.notibattery65c,R.drawable.notibattery66c,R.drawable.notibattery67c,R.drawable.notibattery68c,R.drawable.notibattery69c,
				R.drawable.notibattery70c, R.drawable.notibattery71c, R.drawable.notibattery72c, R.drawable.notibattery73c,R.drawable.notibattery74c,R.drawable.notibattery75c,R.drawable.notibattery76c,R.drawable.notibattery77c,R.drawable.notibattery78c,R.drawable.notibattery79c,
				R.drawable.notibattery80c, R.drawable.notibattery81c, R.drawable.notibattery82c, R.drawable.notibattery83c,R.drawable.notibattery84c,R.drawable.notibattery85c,R.drawable.notibattery86c,R.drawable.notibattery87c,R.drawable.notibattery88c,R.drawable.notibattery89c,
				R.drawable.notibattery90c, R.drawable.notibattery91c, R.drawable.notibattery92c, R.drawable.notibattery93c,R.drawable.notibattery94c,R.drawable.notibattery95c,R.drawable.notibattery96c,R.drawable.notibattery97c,R.drawable.notibattery98c,R.drawable.notibattery99c,
				R.drawable.notibattery100c};
		// The matching icons for the not-charging state, also indexed 0 to 100 by ratio.
		nochargebattery = new int[] {R.drawable.notibattery0, R.drawable.notibattery1, R.drawable.notibattery2, R.drawable.notibattery3,R.drawable.notibattery4,R.drawable.notibattery5,R.drawable.notibattery6,R.drawable.notibattery7,R.drawable.notibattery8,R.drawable.notibattery9,
				R.drawable.notibattery10, R.drawable.notibattery11, R.drawable.notibattery12, R.drawable.notibattery13,R.drawable.notibattery14,R.drawable.notibattery15,R.drawable.notibattery16,R.drawable.notibattery17,R.drawable.notibattery18,R.drawable.notibattery19,
				R.drawable.notibattery20, R.drawable.notibattery21, R.drawable.notibattery22, R.drawable.notibattery23,R.drawable.notibattery24,R.drawable.notibattery25,R.drawable.notibattery26,R.drawable.notibattery27,R.drawable.notibattery28,R.drawable.notibattery29,
				R.drawable.notibattery30, R.drawable.notibattery31, R.drawable.notibattery32, R.drawable.notibattery33,R.drawable.notibattery34,R.drawable.notibattery35,R.drawable.notibattery36,R.drawable.notibattery37,R.drawable.notibattery38,R.drawable.notibattery39,
				R.drawable.notibattery40, R.drawable.notibattery41, R.drawable.notibattery42, R.drawable.notibattery43,R.drawable.notibattery44,R.drawable.notibattery45,R.drawable.notibattery46,R.drawable.notibattery47,R.drawable.notibattery48,R.drawable.notibattery49,
				R.drawable.notibattery50, R.drawable.notibattery51, R.drawable.notibattery52, R.drawable.notibattery53,R.drawable.notibattery54,R.drawable.notibattery55,R.drawable.notibattery56,R.drawable.notibattery57,R.drawable.notibattery58,R.drawable.notibattery59,
				R.drawable.notibattery60, R.drawable.notibattery61, R.drawable.notibattery62, R.drawable.notibattery63,R.drawable.notibattery64,R.drawable.notibattery65,R.drawable.notibattery66,R.drawable.notibattery67,R.drawable.notibattery68,R.drawable.notibattery69,
				R.drawable.notibattery70, R.drawable.notibattery71, R.drawable.notibattery72, R.drawable.notibattery73,R.drawable.notibattery74,R.drawable.notibattery75,R.drawable.notibattery76,R.drawable.notibattery77,R.drawable.notibattery78,R.drawable.notibattery79,
				R.drawable.notibattery80, R.drawable.notibattery81, R.drawable.notibattery82, R.drawable.notibattery83,R.drawable.notibattery84,R.drawable.notibattery85,R.drawable.notibattery86,R.drawable.notibattery87,R.drawable.notibattery88,R.drawable.notibattery89,
				R.drawable.notibattery90, R.drawable.notibattery91, R.drawable.notibattery92, R.drawable.notibattery93,R.drawable.notibattery94,R.drawable.notibattery95,R.drawable.notibattery96,R.drawable.notibattery97,R.drawable.notibattery98,R.drawable.notibattery99,
				R.drawable.notibattery100};

        // The battery-changed broadcast is sticky, so registering delivers the current state at
        // once. The first notification therefore appears without waiting for the charge to change.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(mBRBattery, filter);
        // Must be set before any broadcast reaches onBatteryChanged or cancelNotification runs,
        // both of which use it.
        mNotiManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	}
	
    @Override
    public void onStart(Intent intent, int startId) {
         super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
         super.onDestroy();

         // Unregistering before cancelling means no further battery update can post the
         // notification again once it is removed.
         unregisterReceiver(mBRBattery);
         cancelNotification();
    }
    
    void cancelNotification() {
        // Uses the same id passed to notify, so only this service's notification is removed.
        mNotiManager.cancel(NAPNOTI);
    }
	 
    BroadcastReceiver mBRBattery = new BroadcastReceiver() {
	// Only ACTION_BATTERY_CHANGED does work; the other filtered actions reach empty branches.
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			onBatteryChanged(intent);
		}
		if (action.equals(Intent.ACTION_BATTERY_LOW)) {
			
		}
		if (action.equals(Intent.ACTION_BATTERY_OKAY)) {
			
		}
		if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
			
		}
		if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			
		}
	}
		public void onBatteryChanged(Intent intent) {
		// With no battery present, no notification is posted or updated.
		boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
		
		if(present) {
		    plug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		    status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		    scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		    level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		    // Integer percentage that is used directly as an index into the icon tables; e.g.
		    // level 150 on scale 200 gives 75.
		    ratio = level*100/scale;
		    
		    // Only a default branch, so every plug value takes the same path.
		    switch(plug) {
		    	default: {
		    		// There is no UNKNOWN or default case here. An unlisted status leaves
		    		// isCharging as the previous broadcast set it, which is false before the first
		    		// one.
		    		switch(status) {
		    			case BatteryManager.BATTERY_STATUS_CHARGING:
		    				isCharging = true;
		    				break;
		    			case BatteryManager.BATTERY_STATUS_DISCHARGING:
		    				isCharging = false;
		    				break;
		    			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
		    				isCharging = false;
		    				break;	
		    			case BatteryManager.BATTERY_STATUS_FULL:
		    				isCharging = true;
		    				break;	
		    		}

		    		// Chooses the icon table by state; e.g. ratio 57 while charging uses
		    		// chargebattery[57]. The ticker text is the app name, and the timestamp is the
		    		// current time.
		    		if(isCharging)
		    			noti = new Notification(chargebattery[ratio], getResources().getString(R.string.app_name),System.currentTimeMillis());
		    		else
		    			noti = new Notification(nochargebattery[ratio], getResources().getString(R.string.app_name),System.currentTimeMillis());
		    			
		    		// CLEAR_TOP with SINGLE_TOP brings a running MainActivity to the front instead
		    		// of stacking a new one. NEW_TASK is needed because the activity is started
		    		// from outside an activity context.
		    		Intent contentintent = new Intent(MyService.this, MainActivity.class);
		    		contentintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		    		content = PendingIntent.getActivity(MyService.this, 0, contentintent, 0);
		    		// Keeps the user's clear-all action from removing the notification, so
		    		// cancelNotification removes it.
		    		noti.flags = Notification.FLAG_NO_CLEAR;
		    		
		    		if(isCharging) {
		    			// The title is the battery label, a space, the ratio and a percent sign,
		    			// plus the charging label when charging; e.g. ratio 57 while charging
		    			// gives the battery string, "57%", then the charging string.
		    			noti.setLatestEventInfo(MyService.this, getResources().getString(R.string.battery)+" "+ratio+"% "+getResources().getString(R.string.charging), "", content);
		    			noti.icon = chargebattery[ratio];
		    		} else {
		    			noti.setLatestEventInfo(MyService.this, getResources().getString(R.string.battery)+" "+ratio+"%", "", content);
		    			noti.icon = nochargebattery[ratio];
		    		}
		    		// Reusing the id NAPNOTI replaces the existing notification rather than adding
		    		// another.
		    		mNotiManager.notify(NAPNOTI, noti);
		    	}
		    }
		}
		}
	};
}
