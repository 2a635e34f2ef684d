/*
 * Disables the adapter on boot-completed or shutdown broadcasts, but only when the
 * turn-off-on-reboot preference is set. Other actions, and a null intent or context, are ignored.
 */
package minolor.biz.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BtWidgetBootReceiver extends BroadcastReceiver
{
	private static final String INTENT_SYSTEM_BOOT_COMPLETED = Intent.ACTION_BOOT_COMPLETED;
	private static final String INTENT_SYSTEM_SHUTDOWN = Intent.ACTION_SHUTDOWN;
	private static final boolean DEBUG = false;
	private static final String TAG = "Boot_Receiver";
	
	@Override
	public void onReceive (Context context, Intent intent)
	{
		if (intent != null && context != null)
		{
			String mAction = intent.getAction ();
			
			if (mAction != null)
			{
				if (INTENT_SYSTEM_SHUTDOWN.equals (mAction) || 
				INTENT_SYSTEM_BOOT_COMPLETED.equals (mAction))
				{	
					boolean turnOffShutdown = BluetoothWidgetActivity.loadBooleanFromPref (context, 
							Constants.TURN_OFF_WHEN_REBOOT_KEY);
					
					if (turnOffShutdown)
					{
						// Uses the adapter cached by BluetoothWidgetProvider; a null adapter or a
						// failing disable call leaves Bluetooth as it is.
						BluetoothAdapter mBluetoothAdapter = BluetoothWidgetProvider.getBluetoothAdapter (context);       		
                		
						if (mBluetoothAdapter != null)
						{
							try
                			{
								mBluetoothAdapter.disable ();
							}
                			catch (Exception e) {}
							
						}
					}
				}
			}
		}
	}
}
