/*
 * Shows the battery charge as a bar image, a percentage of up to three digits and a charging mark,
 * keeps the screen on, and starts MyService, which runs its own battery notification separately
 * from this activity. A receiver registered in onCreate turns each battery-changed broadcast into
 * the shared fields ratio and isCharging and then updates five image views; onDestroy unregisters
 * it. Buttons open the system power usage screen or stop the service. The options menu and a
 * "more" icon open market links, the icon through a dialog built from three parallel arrays.
 */
package com.belmetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class MainActivity extends Activity {
	private AdView adview;
	private ImageView batteryindicator;
	private ImageView ischarge;
	private ImageView zari100;
	private ImageView zari10;
	private ImageView zari1;
	private boolean isCharging;
	private int[] chargebattery;
	private int[] digit;
	private int plug;
	private int status;
	private int scale;
	private int level;
	private int ratio;
	
	private ImageView more;
	private int[] recommandIcon;
	private String[] items;
	private String[] itemsPackage;
	private ListAdapter adapter;
	
	/**
	 * Finds the ad view in the layout and requests an ad. onDestroy calls destroy on this same
	 * field, so this must run in onCreate.
	 */
	void comeOnAdmob() {
		adview = (AdView)findViewById(R.id.adView1);
		adview.loadAd(new AdRequest());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_main);
	    
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
		// Bar images in steps of ten percent: index 0 is for under 10%, and index 9 is for 90% to
		// 100%. onBatteryChanged picks the index through useiconint.
		chargebattery = new int[] {R.drawable.battery90, R.drawable.battery1910, R.drawable.battery2920, R.drawable.battery3930,R.drawable.battery4940,R.drawable.battery5950,R.drawable.battery6960,R.drawable.battery7970,R.drawable.battery8980,R.drawable.battery10090};
	    // Digit images indexed by the digit value 0 to 9, used to draw each place of the
	    // percentage.
	    digit = new int[] {R.drawable.zero, R.drawable.one, R.drawable.two, R.drawable.three,R.drawable.four,R.drawable.five,R.drawable.six,R.drawable.seven,R.drawable.eight,R.drawable.nine};
	    
        // Starting the service again while it runs does not create a second instance.
        Intent intent = new Intent(this, MyService.class);
        startService(intent);

        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once.
        // onReceive runs on the main thread after onCreate returns, and by then the views below
        // are assigned.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(mBRBattery, filter);
        
        batteryindicator = (ImageView)findViewById(R.id.batteryindicator);
        ischarge = (ImageView)findViewById(R.id.charge);
        zari100 = (ImageView)findViewById(R.id.zari100);
    	zari10 = (ImageView)findViewById(R.id.zari10);
    	zari1 = (ImageView)findViewById(R.id.zari1);
   
	    Button batteryuse = (Button)findViewById(R.id.batteryuse);
	    batteryuse.setOnClickListener(new OnClickListener(){
	    	@Override
	    	public void onClick(View v) {
	    		// resolveActivity returns null when no installed activity handles the power usage
	    		// screen. In that case the tap does nothing instead of throwing
	    		// ActivityNotFoundException.
	    		Intent powerUsageIntent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
	    		ResolveInfo resolveInfo = getPackageManager().resolveActivity(powerUsageIntent, 0);
	    		if (resolveInfo != null) {
	    			startActivity(powerUsageIntent);
	    		}
	    	}
	    });

	    Button exitbackgroundservice = (Button)findViewById(R.id.close);
	    exitbackgroundservice.setOnClickListener(new OnClickListener(){
	    	@Override
	    	public void onClick(View v) {
	    		// Stopping the service makes it cancel its notification in its onDestroy. This
	    		// activity keeps its own receiver and display.
	    		Intent intent = new Intent(MainActivity.this, MyService.class);
	    		stopService(intent);
	    	}
	    });
	    
	    comeOnAdmob();
	    
    	// items, itemsPackage and recommandIcon are parallel arrays. The dialog position selects
    	// the title, the icon and the package for the market link, so all three must keep the same
    	// order and length.
    	items = new String[]{getString(R.string.digital),getString(R.string.tamago), getString(R.string.compass),getString(R.string.stungun), getString(R.string.magnifier), getString(R.string.ruler), getString(R.string.stopwatch), getString(R.string.sniper)};
		itemsPackage = new String[]{"oops.tableclock","oops.lottotamago","oops.simplecompass","oops.stungun","oops.magnifierandflashlight","oops.levelandruler", "oops.stopwatchandtimer","oops.snipershotcamera"};
    	recommandIcon = new int[]{R.drawable.table, R.drawable.tamago, R.drawable.compass, R.drawable.stungun, R.drawable.magnifyer, R.drawable.ruler, R.drawable.stopwatch, R.drawable.sniper};
    	
    	more = (ImageView)findViewById(R.id.more);
    	more.setImageResource(R.drawable.more);
    	// The listener reads the adapter field only when tapped, so it sees the adapter assigned
    	// further down in onCreate.
    	more.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
    			
    			builder.setTitle(getString(R.string.moreapp));
    		    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
					    // As in the options menu, a missing market app gives a toast instead of a crash.
					    try {
						Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
	 					// item is the tapped row position; e.g. position 2 builds a details link
	 					// for the third package string.
	 					marketLaunch.setData(Uri.parse("market://details?id=" + itemsPackage[item]));
	 					startActivity(marketLaunch);
					    }
					    catch(Exception e) {
					    	Toast.makeText(getApplicationContext(), getString(R.string.nolink), Toast.LENGTH_LONG).show();
					    }
	 					// Runs whether or not the launch succeeded, so the dialog closes either
	 					// way.
	 					dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
    	
    	// Rows come from list_row, with an icon and a title. getView fills both itself rather than
    	// using ArrayAdapter's default text binding.
    	adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.list_row, items) {
    		// One holder kept on the adapter and overwritten on every getView call, so it only
    		// refers to the row being bound at that moment.
    		ViewHolder viewHolder;

    		class ViewHolder {
    			ImageView icon;
    			TextView title;
    		}
    		public View getView(int position, View convertView, ViewGroup parent) {
    			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			// A fresh row is inflated, and its two child views are cached in a holder stored
    			// as the view's tag. A recycled row gets its holder back from that tag.
    			if (convertView == null) {
    				convertView = inflater.inflate(R.layout.list_row, null);
    				viewHolder = new ViewHolder();
    				viewHolder.icon = (ImageView)convertView.findViewById(R.id.icon);
    				viewHolder.title = (TextView)convertView.findViewById(R.id.title);
    				convertView.setTag(viewHolder);
    			} 
    			else 
    				viewHolder = (ViewHolder)convertView.getTag();
    				// The else above has no braces, so only the getTag line belongs to it. These
    				// two lines run for new and recycled rows alike, binding the title and icon
    				// for position.
    				viewHolder.title.setText(items[position]);
    				viewHolder.icon.setImageResource(recommandIcon[position]);
    			

    			return (convertView);
    		}

    	};

	}

	/**
	 * These lifecycle overrides only pass through to Activity.
	 */
	@Override
	public void onStop() {
	    super.onStop();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	}
	
	@Override
	public void onRestart() {
	    super.onRestart();
	}

	@Override
	public void onDestroy() {
		// Releases the ad view and unregisters the receiver registered in onCreate, so no later
		// broadcast touches the views of a destroyed activity.
		adview.destroy();
        unregisterReceiver(mBRBattery);
        super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	 
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Back finishes the activity and still passes the key on to Activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) 
        	finish();
        return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 1 and 2 are the cases handled in onOptionsItemSelected.
		menu.add(0, 1, 0, getString(R.string.rate));
		menu.add(0, 2, 0, getString(R.string.recommend));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any other item id returns false, so Activity's default handling applies.
		boolean result = true;
		switch (item.getItemId()) {
		case 1:
 			// startActivity throws when no app handles the market URI; the catch shows a toast
 			// instead.
 			try {
 				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
 				marketLaunch.setData(Uri.parse("market://details?id=com.belmetra"));
 				startActivity(marketLaunch);
  			}
 			catch(Exception e) {
 				Toast.makeText(getApplicationContext(), getString(R.string.nolink), Toast.LENGTH_LONG).show();
 			}
			break;
		case 2:
 			try {
 				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
 				marketLaunch.setData(Uri.parse("market://search?q=ExampleDeveloper"));
 				startActivity(marketLaunch);
  			}
 			catch(Exception e) {
 				Toast.makeText(getApplicationContext(), getString(R.string.nolink), Toast.LENGTH_LONG).show();
 			}
			break;	 			
		default:
			result = false;
			break;
		}
			
			return result;
	}
	 
	/**
	 * Only ACTION_BATTERY_CHANGED has work; the other four filtered actions reach empty branches.
	 */
	BroadcastReceiver mBRBattery = new BroadcastReceiver() {
	@Override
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
			// With no battery present nothing is read, and the display keeps its previous state.
			boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);	
	
		if(present) {
			plug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
			scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			// Scales the raw level to whole percent with integer division; e.g. level 150 on scale
			// 200 gives 75, and level 57 on scale 100 gives 57.
			ratio = level*100/scale;
		
			// The switch has only a default branch, so the plug type read above does not change
			// the path.
			switch(plug) {
				default: {
					// FULL counts as charging, so the charge mark stays shown at full. UNKNOWN and
					// any other status hide it.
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
						case BatteryManager.BATTERY_STATUS_UNKNOWN:
						default:
							isCharging = false;
					}

					// Picks the bar image by tens: ratio 57 passes none of the tests until
					// ratio<60, giving index 5. Ratios from 90 to 100 give index 9.
					int useiconint = 0;
					
					if(ratio<10)
						useiconint = 0;
					else if(ratio<20)
						useiconint = 1;
					else if(ratio<30)
						useiconint = 2;
					else if(ratio<40)
						useiconint = 3;
					else if(ratio<50)
						useiconint = 4;
					else if(ratio<60)
						useiconint = 5;
					else if(ratio<70)
						useiconint = 6;
					else if(ratio<80)
						useiconint = 7;
					else if(ratio<90)
						useiconint = 8;
					else if(ratio<101)
						useiconint = 9;
					
					 // Shows the number in one, two or three places and hides the unused leading
					 // places. 100 shows 1, 0, 0; 57 shows digit 5 in zari10 and 7 in zari1, from
					 // 57/10 and 57%10; 7 shows only zari1.
					 if(ratio>=100) {
						 zari100.setImageResource(digit[1]);
						 zari10.setImageResource(digit[0]);
						 zari1.setImageResource(digit[0]);
						 zari100.setVisibility(View.VISIBLE);
						 zari10.setVisibility(View.VISIBLE);
						 zari1.setVisibility(View.VISIBLE);
					 }
					 else if(9<ratio && ratio<100) {
						 zari10.setImageResource(digit[ratio/10]);
						 zari1.setImageResource(digit[ratio%10]);
						 zari100.setVisibility(View.INVISIBLE);
						 zari10.setVisibility(View.VISIBLE);
						 zari1.setVisibility(View.VISIBLE);
					 }
					 else {
						 zari1.setImageResource(digit[ratio]);
						 zari100.setVisibility(View.INVISIBLE);
						 zari10.setVisibility(View.INVISIBLE);
						 zari1.setVisibility(View.VISIBLE);
					 }
					
					 if(isCharging) ischarge.setVisibility(View.VISIBLE);
					 else ischarge.setVisibility(View.INVISIBLE);
					
					 batteryindicator.setImageResource(chargebattery[useiconint]);
					 }
				}
			}
		}
	};	
}
