/*
 * Listens for adapter state changes and for the request-enable action while the service keeps it
 * registered. It shows a toast only when the state moves between on and off, notifies the static
 * listener, and asks the provider to redraw. The constructor seeds the last known state from the
 * adapter, so the first broadcast after registration shows no toast unless the state really
 * changed.
 */
package minolor.biz.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothWidgetReceiver extends BroadcastReceiver
{
	private static final boolean DEBUG = false;
	private static final String TAG = "Bluetooth_Widget_Receiver";
	/**
	 * Static, so at most one listener is held for all instances; setListener replaces it, and null
	 * stops notifications.
	 */
	private static OnStateChange listener;
	private static final int STATE_DISABLED = BluetoothAdapter.STATE_OFF;
	private static final int STATE_ENABLED = BluetoothAdapter.STATE_ON;
	private BluetoothAdapter mBluetoothAdapter;
	private boolean bt_state_enabled = false;
	
	public BluetoothWidgetReceiver (Context context)
	{
		mBluetoothAdapter = BluetoothWidgetProvider.getBluetoothAdapter (context);
		
		if (mBluetoothAdapter != null)
		{
			bt_state_enabled = STATE_ENABLED == mBluetoothAdapter.getState ();
		}
	}
	
	@Override
	public void onReceive (Context context, Intent intent)
	{
		if (intent != null && context != null)
		{
			String mAction = intent.getAction ();
			
			if (mAction != null)
			{
				mBluetoothAdapter = BluetoothWidgetProvider.getBluetoothAdapter (context);

				if (mBluetoothAdapter != null)
				{
					if (BluetoothAdapter.ACTION_STATE_CHANGED.equals (mAction) || 
					BluetoothAdapter.ACTION_REQUEST_ENABLE.equals (mAction))
					{
						final int mBluetoothState = mBluetoothAdapter.getState ();
						
						// Turning states match neither branch, so they show no toast. Example:
						// with the flag true, ON to TURNING_OFF shows nothing; the later OFF shows
						// the off toast and sets the flag to false.
						if (bt_state_enabled && mBluetoothState == STATE_DISABLED)
						{
							bt_state_enabled = false;
							BluetoothWidgetActivity.showToast (context, context.getText (R.string.is_off),
									R.drawable.bluetooth_button_disabled_icon);
						}
						else if (!bt_state_enabled && mBluetoothState == STATE_ENABLED)
						{
							bt_state_enabled = true;
							BluetoothWidgetActivity.showToast (context, context.getText (R.string.is_on), 
									R.drawable.bluetooth_button_icon);
						}
						
						if (listener != null)
						{
							listener.onChange ();
						}
						
						// Sent for every handled broadcast, including the turning states, so the
						// widget can show its transition icons.
						sendUpdateBroadcast (context.getApplicationContext ());
					}
				}
			}
		}
	}
	
	public static void setListener (OnStateChange l)
	{
		listener = l;
	}
	
	
	/**
	 * An explicit intent to the provider class, so only BluetoothWidgetProvider receives it; send
	 * failures are swallowed.
	 */
	public static void sendUpdateBroadcast (Context appContext)
	{
		if (appContext != null)
		{
			try
			{
				Intent update_intent = new Intent (appContext, BluetoothWidgetProvider.class);
				update_intent.setAction (Constants.UDATE_WIDGET_PROVIDER);
				appContext.sendBroadcast (update_intent);
			}
			catch (Exception e) {}
		}
	}

}
