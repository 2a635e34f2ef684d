/*
 * Checks for and requests coarse location permission at runtime on Android M and later, and reads
 * the answer from the permission result.
 */
package minolor.biz.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtils
{
	private static final boolean DEBUG = false;
	
	private static final int PERMISSIONS_REQUEST = 108;
	private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
	
	@SuppressLint ("NewApi")
	public static boolean getAccessLocationPermission (Activity act)
	{
		// A null activity gives false. Below M, a non-null activity gives true without any check.
		boolean granted = act != null;
		
		if (granted)
		{
			if (PermissionsUtils.hasAndroidM ())
			{
				granted = act.checkSelfPermission (Manifest.permission.ACCESS_COARSE_LOCATION) == GRANTED;
				
				List<String> grantPermissions = new ArrayList<String> ();
										
				if (!granted)
				{
					grantPermissions.add (Manifest.permission.ACCESS_COARSE_LOCATION);
				}
				
				int permSize = grantPermissions.size ();
				
				if (permSize > 0)
				{
					// The request is asynchronous, so this call still returns false; the user's
					// answer comes back with PERMISSIONS_REQUEST, which parseCode reads.
					act.requestPermissions (grantPermissions.toArray (new String [permSize]), 
							PERMISSIONS_REQUEST);
				}
			}
		}
		
		return granted;		
	}
	
	
	public static boolean hasAndroidM ()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
	
	public static boolean parseCode (int requestCode, String[] permissions, int[] grantResults)
	{
		boolean granted = false;
		
		switch (requestCode)
		{
			case PERMISSIONS_REQUEST:
				{
					// Only the first result is read, since one permission is requested. Other
					// request codes and empty result arrays give false.
					if (grantResults.length > 0)
					{
						granted = grantResults [0] == GRANTED;
					}
				}
			break;

			default: break;
		}
		
		return granted;
	}
}
