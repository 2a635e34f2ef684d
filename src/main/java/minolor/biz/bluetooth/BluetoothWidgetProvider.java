/*
 * Draws every placed widget from the adapter's current state and handles taps on it. The main
 * button broadcasts START_WIDGET_PROVIDER back to this provider, which toggles the adapter. The
 * service's receiver answers each state change with UDATE_WIDGET_PROVIDER, which redraws all
 * widget ids. onEnabled and onUpdate store the enabled flag and start the service with
 * START_RECEIVER, and onDisabled clears the flag and unbinds. The adapter is cached in a static
 * field that the other classes also read through getBluetoothAdapter.
 */
package minolor.biz.bluetooth;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

public class BluetoothWidgetProvider extends AppWidgetProvider
{
	public static final boolean DEBUG = false;
	private static final String TAG = "BluetoothWidget_Provider";
	/**
	 * Filled on the first call of getBluetoothAdapter that gets a non-null adapter and then reused
	 * for the life of the process.
	 */
	private static BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Built lazily by getProvider and reused, since the package and class name do not change.
	 */
	private static ComponentName mProviderComponentName;
	/**
	 * One request code serves all three pending intents; they stay distinct because their intents
	 * differ in component or action.
	 */
	private static final int REQUEST_CODE = 55;

	@Override
	public void onUpdate (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		if (context != null && appWidgetIds != null && appWidgetManager != null)
		{
			BluetoothAdapter mDefaultAdapter = getBluetoothAdapter (context); 
			
			if (mDefaultAdapter != null)
			{
				// An empty id array stores the flag as false and starts the service without
				// START_RECEIVER. One or more ids store true and ask the service to register its
				// receiver.
				boolean send_update = appWidgetIds.length > 0;
				BluetoothWidgetActivity.saveBooleanToPref (context, 
						Constants.ENABLED_WIDGET_KEY, send_update);
				updateWidgetsData (context.getApplicationContext (), appWidgetIds, 
						appWidgetManager);
                BluetoothWidgetProvider.startService (context, send_update);
			}
		}
		
		// super runs even when the adapter is missing, so the widgets are left as they are.
		super.onUpdate (context, appWidgetManager, appWidgetIds);
	}
	
	
	@Override
	public void onReceive (Context context, Intent intent)
	{
		if (context != null && intent != null)
		{
			String action = intent.getAction ();

			if (action != null)
			{	
				// Each broadcast with an action starts the service first. If the service is newly
				// created, its onCreate registers the receiver when the enabled flag is set.
				BluetoothWidgetProvider.startService (context, false);
				
				// UDATE_WIDGET_PROVIDER comes from BluetoothWidgetReceiver.sendUpdateBroadcast;
				// START_WIDGET_PROVIDER comes from the main button's pending intent.
				if (Constants.UDATE_WIDGET_PROVIDER.equals (action))
				{
					updateData (context.getApplicationContext ());
				}
				else if (Constants.START_WIDGET_PROVIDER.equals (action))
				{
					BluetoothWidgetProvider.switchBluetoothState (context.getApplicationContext ());
				}
			}
		}
		// super.onReceive also handles the standard widget broadcasts, so onUpdate, onEnabled and
		// onDisabled are reached through this call.
		super.onReceive (context, intent);
	}

	
	private void updateData (Context context)
	{
		if (context != null)
		{
			AppWidgetManager widgetManager = AppWidgetManager.getInstance (context);
			
			if (widgetManager != null)
			{
				ComponentName wiget_name = getProvider (context);
				
				if (wiget_name != null)
				{
					// Redraws every instance of this provider, not only the one that was tapped.
					int [] appWidgetsIds = widgetManager.getAppWidgetIds (wiget_name);
	
					if (appWidgetsIds != null)
					{
						updateWidgetsData (context, appWidgetsIds, widgetManager);
					}
				}
			}
		}
	}
	
	
	private ComponentName getProvider (Context context)
	{
		if (mProviderComponentName == null && context != null)
		{
			mProviderComponentName = new ComponentName (context.getPackageName (), 
					BluetoothWidgetProvider.class.getName ());
		}
		return mProviderComponentName;
	}

	
	public static void switchBluetoothState (Context c)
	{
		BluetoothAdapter mAdapter = getBluetoothAdapter (c);
		
		if (mAdapter != null)
		{
			try
			{
				// Only the settled states are toggled: OFF becomes enable and ON becomes disable.
				// A tap during TURNING_ON or TURNING_OFF does nothing. Any exception, such as a
				// missing permission, is swallowed.
				switch (mAdapter.getState ())
				{
					case BluetoothAdapter.STATE_OFF:
						{
							mAdapter.enable ();
						}
						break;
	
					case BluetoothAdapter.STATE_ON:
						{
							mAdapter.disable ();
						}
					break;
						
					default: break;
				}
			}
			catch (Exception e) {}
		}
	}
	

	@Override
	public void onEnabled (Context context)
	{
		// Stores the enabled flag and starts the service with START_RECEIVER when the first widget
		// is placed.
		enableReceiver (context);
		super.onEnabled (context);
	}

	@Override
	public void onDisabled (Context context)
	{
		// Runs when the last widget is removed. Clearing the flag keeps a later service onCreate
		// from registering the receiver.
		setStopService (context);

		super.onDisabled (context);
	}
	
	/**
	 * With start_receiver true, the intent carries START_RECEIVER, so onStartCommand registers the
	 * receiver and broadcasts an update. With false, the call only makes sure the service is
	 * running.
	 */
	public static void startService (Context context, boolean start_receiver)
	{
        if (context != null)
        {
            try
            {
                Intent intent = new Intent (context, BluetoothWidgetService.class);
                
                if (start_receiver)
                {
                    intent.setAction (Constants.START_RECEIVER);
                }
                
                context.startService (intent);
            }
            catch (Exception e) {}
        }
	}

	private void setStopService (Context context)
	{
		if (context != null)
		{
			BluetoothWidgetActivity.saveBooleanToPref (context, 
					Constants.ENABLED_WIDGET_KEY, false);
			
			if (context.getApplicationContext () != null)
			{
				try
				{
					// The cast fails when the application is not a BluetoothWidgetApp; the
					// exception is swallowed and nothing is unbound.
					BluetoothWidgetApp app = (BluetoothWidgetApp) context.getApplicationContext ();
					app.unBindService ();
				}
				catch (Exception e) {}
			}
		}
	}
	
	private void enableReceiver (Context c)
	{
		if (c != null)
		{
			BluetoothWidgetActivity.saveBooleanToPref (c, 
					Constants.ENABLED_WIDGET_KEY, true);
			BluetoothWidgetProvider.startService (c, true);
		}
	}

	@SuppressLint ("NewApi")
	public static BluetoothAdapter getBluetoothAdapter (Context context)
	{
		if (BluetoothWidgetProvider.mBluetoothAdapter == null)
		{
	        // From JELLY_BEAN_MR2 on, the adapter comes from BluetoothManager. On that path a null
	        // context leaves the cache empty and returns null, and the next call tries again.
	        if (BluetoothWidgetProvider.isJellyBeanMr2 ())
			{
				if (context != null)
				{
			        BluetoothManager mBluetoothMng = (BluetoothManager) context.getSystemService (Context.BLUETOOTH_SERVICE);
			        BluetoothWidgetProvider.mBluetoothAdapter = mBluetoothMng.getAdapter ();
				}
			}
			else
			{
				BluetoothWidgetProvider.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter ();
			}
		}
		
		return BluetoothWidgetProvider.mBluetoothAdapter;
	}

	@SuppressWarnings ("deprecation")
	private void updateWidgetsData (Context c, int[] appWidgetsIds, AppWidgetManager appWidgetMan)
	{
		if (c != null)
		{
			BluetoothAdapter mDefaultAdapter = getBluetoothAdapter (c); 
			
			if (mDefaultAdapter != null)
			{
				// Each id gets its own new RemoteViews with all click targets and images set,
				// because updateAppWidget replaces the widget's whole view state.
				for (int i=0; i < appWidgetsIds.length; i++)
				{
					RemoteViews views =  new RemoteViews (c.getPackageName (), 
							R.layout.bluetooth_widget_layout);
					
					// button turn on/off code
					Intent mIntent = new Intent (c, BluetoothWidgetProvider.class);
					mIntent.setAction (Constants.START_WIDGET_PROVIDER);
					
					PendingIntent mPendingIntent = PendingIntent.getBroadcast (c, 
							REQUEST_CODE, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					// to main layout
					views.setOnClickPendingIntent (R.id.imageBack_On_Off, mPendingIntent);
					
					// open bluetooth preferences button code
					Intent mPrefIntent = new Intent (android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
					PendingIntent mPrefPendingIntent = PendingIntent.getActivity (c, 
							REQUEST_CODE, mPrefIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					// to main layout
					views.setOnClickPendingIntent (R.id.imageButtSettings, mPrefPendingIntent);
					
					// open activity button code
					Intent mActIntent = new Intent (c, BluetoothWidgetActivity.class);
					PendingIntent mActPendingIntent = PendingIntent.getActivity (c, 
							REQUEST_CODE, mActIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					// to main layout
					views.setOnClickPendingIntent (R.id.imageButtWidgetSettings, mActPendingIntent);
					
					// set visibility of settings buttons layout
					boolean show_buttons = BluetoothWidgetActivity.loadBooleanFromPref (c, 
							Constants.SHOW_SETTINGS_BUTTONS_KEY);
					// The settings row is GONE unless the stored preference is true.
					int visibilyty = View.GONE;
					
					if (show_buttons)
						visibilyty = View.VISIBLE;
					
					views.setViewVisibility (R.id.ButtonSettingsLayout, visibilyty);

					if (isFroyo ())
					{
						// setup frame color of widget
						int color = BluetoothWidgetActivity.loadIntFromPref (c, 
								Constants.FRAME_COLOR_KEY);

						// A stored 0 selects the frame drawable instead, so fully transparent
						// black (ARGB 0) cannot be used as a custom frame colour.
						if (color != 0)
						{
							views.setInt (R.id.FrameBluetoothWidgetLayout, "setBackgroundColor", color);
						}
						else
						{
							views.setInt (R.id.FrameBluetoothWidgetLayout, "setBackgroundResource", R.drawable.frame);
						}
					}
					// update bluetooth's status icon and main button background
					switch (mDefaultAdapter.getState ())
					{
						case BluetoothAdapter.STATE_OFF:
							{
								views.setImageViewResource (R.id.imageViewBluetoothStateIcon, 
				            			R.drawable.bluetooth_button_disabled_icon);
								
								views.setImageViewResource (R.id.imageBack_On_Off, R.drawable.bluetooth_button_off);
								
								if (isFroyo ())
								{
									views.setBoolean (R.id.imageBack_On_Off, "setEnabled", true);
								}								
							}
							break;
							
						case BluetoothAdapter.STATE_TURNING_OFF:
							{
								views.setImageViewResource (R.id.imageViewBluetoothStateIcon, 
				            			R.drawable.bluetooth_button_turning_off_icon);
								
								if (isFroyo ())
								{
									views.setImageViewResource (R.id.imageBack_On_Off, R.drawable.bluetooth_button_off);
									views.setBoolean (R.id.imageBack_On_Off, "setEnabled", false);
								}
								else
								{
									views.setImageViewResource (R.id.imageBack_On_Off, R.drawable.button_background_pressed_off);
								}
							}
							break;
							
						case BluetoothAdapter.STATE_ON:
							{
								views.setImageViewResource (R.id.imageViewBluetoothStateIcon, 
			            			R.drawable.bluetooth_button_icon);
								
								views.setImageViewResource (R.id.imageBack_On_Off, R.drawable.bluetooth_button_on);
								if (isFroyo ())
								{
									views.setBoolean (R.id.imageBack_On_Off, "setEnabled", true);
								}
							}
						break;
							
						case BluetoothAdapter.STATE_TURNING_ON:
							{
								views.setImageViewResource (R.id.imageViewBluetoothStateIcon, 
		            					R.drawable.bluetooth_button_turning_on_icon);
								
								if (isFroyo ())
								{
									views.setImageViewResource (R.id.imageBack_On_Off, R.drawable.bluetooth_button_on);
									views.setBoolean (R.id.imageBack_On_Off, "setEnabled", false);
								}
								else
								{
									views.setImageViewResource (R.id.imageBack_On_Off, R.drawable.button_background_pressed_on);
								}
							}
							break;
							
						default: break;
					}
			            
					// Sent once per id; an id missing from the array is not redrawn.
					appWidgetMan.updateAppWidget (appWidgetsIds[i], views);
				}
			}
		}
	}

	public static boolean isJellyBeanMr2 ()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public static boolean isJellyBeanMr1 ()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	public static boolean isFroyo ()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

}
