/*
 * Application object that binds to BluetoothWidgetService when the process starts and rebinds it
 * on low-memory and trim-memory callbacks. A rebind unbinds, stops the bound service, drops the
 * reference and binds again. Once connected, if the widget-enabled preference is set but the
 * service has no registered receiver, it rebinds once more. Unbinding makes the service unregister
 * its receiver.
 */
package minolor.biz.bluetooth;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

public class BluetoothWidgetApp extends Application
{
	public static final boolean DEBUG = false;
	private static final String TAG = "BT_Widget_App";	
	private BluetoothWidgetService mBoundService;
	/**
	 * True only after a bindService call returned true, so unbindService is called at most once
	 * per successful bind.
	 */
	private boolean mShouldUnbind = false;
	
	@Override
	public void onCreate ()
	{
		super.onCreate ();
		bindService ();
	}

	
	@Override
	public void onLowMemory ()
	{
		super.onLowMemory ();
		reBindService ();
	}
	
	@TargetApi (Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onTrimMemory (int level)
	{
		super.onTrimMemory (level);
		reBindService ();
	}
	
	void bindService ()
	{
		if (bindService (new Intent (this, BluetoothWidgetService.class), 
				mConnection, BIND_AUTO_CREATE))
		{
			mShouldUnbind = true;
		}
	}
	
	
	/**
	 * Stopping the old instance before binding again gives a fresh service whose onCreate
	 * registers the receiver when the enabled flag is stored.
	 */
	private void reBindService ()
	{
		unBindService ();

		if (mBoundService != null)
		{
			mBoundService.stopSelf ();
			mBoundService = null;
		}
		
		bindService ();
	}
	
	
	public void unBindService ()
	{
		if (mShouldUnbind)
		{
			unbindService (mConnection);
			mShouldUnbind = false;
		}		
	}
	
	private ServiceConnection mConnection = new ServiceConnection ()
	{
		public void onServiceConnected (ComponentName className, IBinder service)
		{
			mBoundService = ((BluetoothWidgetService.LocalBinder) service).getService ();
			
			// Recovers the case where the widget is enabled but the service holds no receiver, so
			// state broadcasts would not reach the widgets.
			if (BluetoothWidgetActivity.loadBooleanFromPref (BluetoothWidgetApp.this, 
					Constants.ENABLED_WIDGET_KEY))
			{
				if (mBoundService.notReceiver ())
                {
                    reBindService ();
                }
			}
		}

		public void onServiceDisconnected (ComponentName className)
		{
			mBoundService = null;
		}
	};
}
