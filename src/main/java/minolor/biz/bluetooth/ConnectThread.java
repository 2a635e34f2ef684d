package minolor.biz.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;

import java.io.IOException;
import java.util.UUID;

public class ConnectThread extends Thread
{
	private static final boolean DEBUG = false;
	private static final String TAG = "Connect Thread";
	/**
	 * Default service UUID, used when the device reports none.
	 */
	private static final String UUID_STR = "00001101-0000-1000-8000-00805F9B34FB";
	private static final UUID APP_UUID = UUID.fromString (UUID_STR);
	private static BluetoothSocket mSocket;
	/**
	 * Static and shared by all instances; reset to APP_UUID for each bonded device.
	 */
	private static UUID myUuid = APP_UUID;
	/**
	 * This instance's socket, kept apart from mSocket, which a later instance replaces.
	 */
	private final BluetoothSocket mmSocket;

	@SuppressLint("NewApi")
	public ConnectThread (BluetoothDevice device)
    {
         // Use a temporary object that is later assigned to mSocket
         BluetoothSocket tmp = null;

         try
         {
        	int bondState = device.getBondState ();
        	
        	// An unbonded device only starts bonding, and only on API 19 or later; no socket is
        	// made, so run does nothing.
        	if (BluetoothDevice.BOND_NONE == bondState)
        	{
        		if (isKitKat ())
        		{
        			device.createBond ();
        		}
        	}
        	else
        	{
        		myUuid = APP_UUID;
        		
	        	if (isCreamSandwichMr1 ())
	        	{
					 ParcelUuid [] mUuids = device.getUuids ();

					 if (mUuids != null && mUuids.length > 0)
					 {
						 // The last UUID the device reports is used.
						 myUuid = mUuids [mUuids.length-1].getUuid ();
					 }
	        	}

	        	if (isGingerbreadMr1 ())
	        	{
					// An insecure socket from API 10 on; older versions fall back to the secure
					// call.
					tmp = device.createInsecureRfcommSocketToServiceRecord (myUuid);
	        	}
	        	else
	        	{
	        		tmp = device.createRfcommSocketToServiceRecord (myUuid);
	        	}
        	}
        }
		catch (Exception e) {}
        
		// mSocket is static, so this closes any socket left by an earlier instance before the new
		// one replaces it; that instance's run then fails on its own closed socket.
		synchronized (ConnectThread.class)
		{
			cancel (mSocket);
			mSocket = tmp;
		}
		mmSocket = tmp;
    }

	@Override
	@SuppressLint("NewApi")
	public void run ()
    {
    	if (mmSocket != null)
    	{
    		try
    		{
    			if (isCreamSandwich ())
    			{
    				// isConnected exists only from API 14; a socket that is already connected is
    				// not connected again.
    				if (!mmSocket.isConnected ())
    				{
    					mmSocket.connect ();
    				}
    			}
    			else
    			{
    				mmSocket.connect ();
    			}
    		}
    		catch (IOException connectException)
    		{
    			// Unable to connect; close the socket and get out
    			cancel (mmSocket);
    		}
    	}
	}
    
    
    /**
     * Closes the given socket and clears the shared one if it is that socket; a close failure
     * leaves the field set.
     */
    private static synchronized void cancel (BluetoothSocket socket)
    {
    	try
    	{
    		if (socket != null)
    		{
    			socket.close ();
    			if (mSocket == socket)
    			{
    				mSocket = null;
    			}
    		}
    	}
    	catch (IOException e) {}
    }
    
    public static boolean isKitKat ()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
    
    public static boolean isCreamSandwichMr1 ()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	}
    
    public static boolean isCreamSandwich ()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
    
    public static boolean isGingerbreadMr1 ()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
	}
}
