/*
 * Keeps at most one BluetoothWidgetReceiver registered on the application context. The receiver is
 * registered in onCreate when the widget-enabled flag is set, or when a START_RECEIVER start
 * command arrives, and each registration is followed by an update broadcast. It is dropped in
 * onUnbind and in onDestroy, and onDestroy also broadcasts an update. The binder hands this
 * instance to BluetoothWidgetApp, which checks notReceiver after connecting.
 */
package minolor.biz.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

public class BluetoothWidgetService extends Service 
{
	private static final boolean DEBUG = false;
	private BroadcastReceiver reciever;
	private static final String TAG = "BT_Update_Service";

	private final IBinder mBinder = new LocalBinder ();

	public class LocalBinder extends Binder
	{
		BluetoothWidgetService getService ()
		{
			return BluetoothWidgetService.this;
		}
	}

	@Override
	public void onCreate ()
	{
		super.onCreate ();
		
		if (BluetoothWidgetActivity.loadBooleanFromPref (this, 
				Constants.ENABLED_WIDGET_KEY))
		{
			regReciever (getApplicationContext ());
			BluetoothWidgetReceiver.sendUpdateBroadcast (getApplicationContext ());
		}
	}

	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
        if (intent != null)
        {
            String action = intent.getAction ();

            // Other actions and plain starts only keep the service running without touching the
            // receiver.
            if (Constants.START_RECEIVER.equals (action))
            {
                regReciever (getApplicationContext ());
                BluetoothWidgetReceiver.sendUpdateBroadcast (getApplicationContext ());
            }
        }
		return super.onStartCommand (intent, flags, startId);
	}

	@Override
	public void onDestroy ()
	{
		unregReciever ();
		BluetoothWidgetReceiver.sendUpdateBroadcast (getApplicationContext ());
		super.onDestroy ();
	}

	@Override
	public IBinder onBind (Intent intent)
	{
		return mBinder;
	}
	
	@Override
	public boolean onUnbind (Intent intent)
	{
		// Unbinding removes the receiver even if the service stays started through startService;
		// it comes back only through onCreate or START_RECEIVER.
		unregReciever ();
		return super.onUnbind (intent);
	}
	
	private void regReciever (Context appContext)
	{
		// The null check stops a second registration, so repeated START_RECEIVER commands reuse
		// the existing receiver.
		if (notReceiver ())
		{
			reciever = new BluetoothWidgetReceiver (appContext);

			final IntentFilter filter = new IntentFilter (BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction (BluetoothAdapter.ACTION_REQUEST_ENABLE);
			
			try
			{
				appContext.registerReceiver (reciever, filter);
			}
			catch (Exception e)
			{
				// On failure the reference is cleared, so notReceiver reports true and a later
				// call can try again.
				unregReciever ();
			}
		}
	}
	
	private void unregReciever ()
	{
		if (!notReceiver ())
		{
			try
			{
				getApplicationContext ().unregisterReceiver (reciever);
			}
			catch (Exception e) {}
			
			// Cleared even if unregistering threw, so the service never keeps a reference to a
			// receiver that may be unregistered.
			reciever = null;
		}
	}

    public boolean notReceiver ()
    {
        return reciever == null;
    }
}
