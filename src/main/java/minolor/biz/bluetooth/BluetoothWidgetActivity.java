/*
 * The widget configuration screen and Bluetooth device picker. onCreate reads the widget id and
 * pre-sets a cancelled result, then builds the option checkboxes and the buttons. It also
 * registers one receiver for discovery events. onResume fills the list with bonded devices and
 * subscribes to BluetoothWidgetReceiver state changes, and onPause unsubscribes. Scanning runs
 * through an enable request and a location-permission check, which resume in onActivityResult or
 * onRequestPermissionsResult before doDiscovery. Tapping a row starts a ConnectThread for its
 * address, opens the system Bluetooth settings and finishes with RESULT_OK; the static preference
 * helpers keep every option in one named SharedPreferences file.
 */
package minolor.biz.bluetooth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

import minolor.biz.bluetooth.pickcolor.ColorPickerDialog;
import minolor.biz.bluetooth.pickcolor.OnColorSelectListener;

public class BluetoothWidgetActivity extends Activity implements OnStateChange {

	/**
	 * Static and set in each onCreate; when it is null, onCreate finishes the activity.
	 */
	private static BluetoothAdapter mBluetoothAdapter = null;

	private Button scanButton, mBluetoothEnableButton;
	private BroadcastReceiver mReceiver;
	private ArrayAdapter<String> mDevicesArrayAdapter;
	private ProgressBar scanProgress;
	private TextView mTitlePdev;
	private Spanned mTitleText;
	/**
	 * mAppWidgetId stays INVALID when no widget id was passed in. newDevicesCounter counts
	 * unbonded devices found in the current scan. mFrameColor 0 means no frame color, so the
	 * checkbox shows unchecked.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID, newDevicesCounter = 0, mFrameColor = 0;
	private static final int REQUEST_ENABLE_BT = 3;
	/**
	 * Set from the display metrics in onCreate and used to turn 5 dp of checkbox padding into
	 * pixels.
	 */
	private static float density = 1;
	/**
	 * Placeholder row text, also compared against in the click handler so the placeholder is never
	 * parsed as a device.
	 */
	private static String noDevices = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.config_activity);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher);
		// Cancelled is set first so backing out discards the widget; only appConfigFinish replaces
		// it with RESULT_OK.
		setResult(RESULT_CANCELED);
		mBluetoothAdapter = BluetoothWidgetProvider.getBluetoothAdapter(this);
		final Intent intent = getIntent();
		// Both must be present to build the screen; otherwise the else branch finishes at once.
		if (mBluetoothAdapter != null && intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null)
				mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			final Resources res = getResources();
			density = res.getDisplayMetrics().density;
			// For example, a density of 2.0 gives 10 px of padding.
			final int padding = (int) (5 * density);
			String mVersion = ""; 
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				// If the package lookup throws, mVersion stays empty and the title shows only the
				// bold app name.
				mVersion = "<b>" + pInfo.versionName + "</b> ("+pInfo.versionCode + ")"; 
			} catch (NameNotFoundException e) {
			}
			mTitleText = Html.fromHtml("<b>"+getText(R.string.app_name)+"</b> "+mVersion);
			setTitle(mTitleText);
			// Paired and discovered devices
			mDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name_address_item);
			noDevices = res.getText(R.string.none_paired).toString();
			mTitlePdev = (TextView) findViewById(R.id.title_paired_devices);
			ListView pairedDevicesList = (ListView) findViewById(R.id.list_devices);
			pairedDevicesList.setAdapter(mDevicesArrayAdapter);
			pairedDevicesList.setOnItemClickListener(mDeviceClickListener);
			// One receiver is registered with two filters. The single unregisterReceiver in
			// onDestroy removes both registrations.
			mReceiver = setReceiver();
			IntentFilter filterFound = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			registerReceiver(mReceiver, filterFound);
			IntentFilter filterFinish = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			registerReceiver(mReceiver, filterFinish);
			// Show settings buttons
			CheckBox checkShowSettingsButtons = (CheckBox) findViewById(R.id.checkShowSettingsButtons);
			// Extra padding is applied only when isJellyBeanMr1 returns true; the same check
			// guards the other checkboxes.
			if (BluetoothWidgetProvider.isJellyBeanMr1()) checkShowSettingsButtons.setPadding(padding, padding, padding, padding);
			boolean showSettingsButtons = loadBooleanFromPref(this, Constants.SHOW_SETTINGS_BUTTONS_KEY);
			checkShowSettingsButtons.setChecked(showSettingsButtons);
			checkShowSettingsButtons.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					saveBooleanToPref(BluetoothWidgetActivity.this, Constants.SHOW_SETTINGS_BUTTONS_KEY, isChecked);
				}
			});
			// Turn off
			CheckBox checkTurnOffShutdown = (CheckBox) findViewById(R.id.checkTurnOffShutdown);
			if (BluetoothWidgetProvider.isJellyBeanMr1()) checkTurnOffShutdown.setPadding(padding, padding, padding, padding);
			boolean turnOffwhenReboot = loadBooleanFromPref(this, Constants.TURN_OFF_WHEN_REBOOT_KEY);
			checkTurnOffShutdown.setChecked(turnOffwhenReboot);
			checkTurnOffShutdown.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					saveBooleanToPref(BluetoothWidgetActivity.this, Constants.TURN_OFF_WHEN_REBOOT_KEY, isChecked);
					// Besides saving the flag, the BtWidgetBootReceiver component is enabled or
					// disabled, so it is active only while this option is checked.
					setBroadcastReceiverState(BluetoothWidgetActivity.this,
							BtWidgetBootReceiver.class.getName(),
							isChecked ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
									: PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
				}
			});
			// border color
			final CheckBox checkBorderColor = (CheckBox) findViewById(R.id.selectFrameColor);
			// The frame color option is shown only when isFroyo returns true and is hidden
			// otherwise.
			if (BluetoothWidgetProvider.isFroyo()) {
				checkBorderColor.setVisibility(View.VISIBLE);
				if (BluetoothWidgetProvider.isJellyBeanMr1()) checkBorderColor.setPadding(padding, padding, padding, padding);
				// color picker result
				final OnColorSelectListener mColorSelectListener = new OnColorSelectListener() {
					@Override
					public void colorSelect(int color) {
						// The field is kept in step so the picker reopens at the last chosen
						// color. The widget is then told to redraw with it.
						mFrameColor = color;
						saveIntToPref(BluetoothWidgetActivity.this, Constants.FRAME_COLOR_KEY, color);
						BluetoothWidgetReceiver.sendUpdateBroadcast(getApplicationContext());
					}
				};
				// get color
				mFrameColor = loadIntFromPref(this, Constants.FRAME_COLOR_KEY);
				// set
				checkBorderColor.setChecked(mFrameColor!=0);
				checkBorderColor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) new ColorPickerDialog(BluetoothWidgetActivity.this, mFrameColor, mColorSelectListener, R.string.background_color).show();
						else {
							saveIntToPref(BluetoothWidgetActivity.this, Constants.FRAME_COLOR_KEY, 0);
							BluetoothWidgetReceiver.sendUpdateBroadcast(getApplicationContext());
						}
					}
				});
			} else
				checkBorderColor.setVisibility(View.GONE);
			// Scan for devices
			scanProgress = (ProgressBar) findViewById(R.id.progressBarScanDev);
			scanProgress.setVisibility(View.INVISIBLE);
			scanButton = (Button) findViewById(R.id.button_scan);
			scanButton.setVisibility(View.VISIBLE);
			scanButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Discovery starts here only if Bluetooth is already on and the permission
					// check passes. Otherwise it resumes later in onActivityResult or
					// onRequestPermissionsResult.
					if (startBluetoothAdapterEnable() && PermissionsUtils.getAccessLocationPermission(BluetoothWidgetActivity.this)) doDiscovery();
				}
			});
			// Bluetooth ON/OFF
			mBluetoothEnableButton = (Button) findViewById(R.id.buttonBluetooth_On_Off);
			mBluetoothEnableButton.setVisibility(View.VISIBLE);
			mBluetoothEnableButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					BluetoothWidgetProvider.switchBluetoothState(BluetoothWidgetActivity.this);
				}
			});
			// About button
			Button buttonAbout = (Button) findViewById(R.id.buttonAbout);
			buttonAbout.setVisibility(View.VISIBLE);
			buttonAbout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The order of these items must match the indices 0 to 3 handled in the switch
					// below.
					CharSequence[] items = { getText(R.string.make_discoverable),
											 getText(R.string.author_website),
											 getText(R.string.rate_app),
											 getText(R.string.other_apps) };
					AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothWidgetActivity.this);
					builder.setTitle("");
					builder.setItems(items, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					        switch (item) {
							case 0:
								ensureDiscoverable();
								break;
							case 1:
								startActionViewIntent("https://author.example/home");
								break;
							case 2:
								openAppDetailsGooglePlay(false);
								break;
							case 3:
								openAppDetailsGooglePlay(true);
								break;
							default:
							}
					    }
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
			// Close/Continue
			Button buttonClose = (Button) findViewById(R.id.buttonClose);
			// When launched for a widget, the button reads as adding the widget rather than
			// closing.
			if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
				buttonClose.setText(R.string.add_widget);
			buttonClose.setVisibility(View.VISIBLE);
			buttonClose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// The widget is asked to refresh before finishing, so it shows the options
					// just saved.
					BluetoothWidgetReceiver.sendUpdateBroadcast(getApplicationContext());
					appConfigFinish();
				}
			});
		} else {
			// The toast appears only when Bluetooth is missing; a null intent just finishes.
			if (mBluetoothAdapter == null)
				showToast(this, getText(R.string.bluetooth_na), R.drawable.bluetooth_button_disabled_icon);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set text on buttons
		setTextOnOffButton();

		// Load paired devices
		setPairedDevices(false);
		
		BluetoothWidgetProvider.startService(getApplicationContext(), true);
		// Only the resumed activity receives onChange callbacks; onPause clears the listener
		// again.
		BluetoothWidgetReceiver.setListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BluetoothWidgetReceiver.setListener(null);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any scan started here, since discovery keeps running after the screen is gone.
		if (mBluetoothAdapter != null) mBluetoothAdapter.cancelDiscovery();
		try {
			// Wrapped because unregisterReceiver throws when the receiver is not registered.
			if (mReceiver != null) unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}
	}

	private void setTextOnOffButton() {
		if (mBluetoothAdapter != null) {
			int state = mBluetoothAdapter.getState();
			// TURNING_ON counts as on, so while the radio is starting the button already offers to
			// turn it off.
			boolean enable = state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON;
			mBluetoothEnableButton.setText(enable ? R.string.bluetooth_off : R.string.bluetooth_on);
		}
	}

	/**
	 * Resets the scan counter and clears the whole list, including discovered devices, before
	 * re-adding bonded ones. The placeholder row is added only when setNoDevices is true and
	 * nothing is bonded.
	 */
	private void setPairedDevices(boolean setNoDevices) {
		newDevicesCounter = 0;
		mDevicesArrayAdapter.clear();
		if (mBluetoothAdapter != null) {
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			if (pairedDevices != null && pairedDevices.size() > 0) {
				mTitlePdev.setVisibility(View.VISIBLE);
				for (BluetoothDevice device : pairedDevices)
					mDevicesArrayAdapter.add(getDevLabel(device));
			} else {
				mTitlePdev.setVisibility(View.GONE);
				if (setNoDevices) mDevicesArrayAdapter.add(noDevices);
			}
		}
	}

	private String getDevLabel(BluetoothDevice dev) {
		// The label has the form "name (type)\naddress". The click handler depends on the address
		// being the last 17 characters.
		return dev.getName() + getBtDevType(dev.getBluetoothClass().getMajorDeviceClass()) + "\n" + dev.getAddress();	
	}
	
	@SuppressLint("DefaultLocale")
	private String getBtDevType(int t) {
		String type = "";
	    switch (t) {
	    case BluetoothClass.Device.Major.AUDIO_VIDEO:
	        type = "AUDIO/VIDEO";
	        break;
	    case BluetoothClass.Device.Major.COMPUTER:
	        type = "COMPUTER";
	        break;
	    case BluetoothClass.Device.Major.HEALTH:
	        type = "HEALTH";
	        break;
	    case BluetoothClass.Device.Major.IMAGING:
	        type = "IMAGING";
	        break;
	    case BluetoothClass.Device.Major.NETWORKING:
	        type = "NETWORKING";
	        break;
	    case BluetoothClass.Device.Major.PERIPHERAL:
	        type = "PERIPHERAL";
	        break;
	    case BluetoothClass.Device.Major.PHONE:
	        type = "PHONE";
	        break;
	    case BluetoothClass.Device.Major.TOY:
	        type = "TOY";
	        break;
	    case BluetoothClass.Device.Major.WEARABLE:
	        type = "WEARABLE";
	        break;
	    }
	    // toLowerCase uses the default locale, which is what the DefaultLocale suppression covers.
	    if (!TextUtils.isEmpty(type)) type = " (" + type.toLowerCase() + ")";
	    return type;
	}
	
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			try {
				// A nonzero counter keeps the DISCOVERY_FINISHED broadcast caused by
				// cancelDiscovery from showing the none-found toast and resetting the list.
				newDevicesCounter = 1;
				if (!mBluetoothAdapter.isEnabled()) mBluetoothAdapter.enable();
				if (mBluetoothAdapter.isDiscovering()) mBluetoothAdapter.cancelDiscovery();
				String info = ((TextView) v).getText().toString();
				// Empty labels and the placeholder row are skipped, and the activity still
				// finishes below.
				if (!TextUtils.isEmpty(info) && !info.equals(noDevices)) {
					// The label ends with the 17-character device address
					String address = info.substring(info.length() - 17);
					if (BluetoothAdapter.checkBluetoothAddress(address)) {
						connectDevice(address);
					}
				}
			} catch (Exception e) {
			}
			// Reached on every tap, whether or not a connection was started.
			appConfigFinish();
		}
	};
	
	private void appConfigFinish() {
		Intent resultValue = new Intent();
		// Returns the widget id so the host completes adding the widget.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}

	/**
	 * Returns true only when startActivity did not throw; an empty URL returns false without
	 * trying.
	 */
	private boolean startActionViewIntent(String mUrl){
		boolean res = false;
    	if (!TextUtils.isEmpty(mUrl))
			try {	
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri uri = Uri.parse(mUrl); 
				intent.setData(uri); 
				startActivity(intent);
				res = true;
			} catch (Exception e) {
			}
    	return res;
	}

	/**
	 * With search true it opens the market search for the publisher, otherwise this app's details
	 * page. A missing market handler is swallowed.
	 */
	private void openAppDetailsGooglePlay(boolean search) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (search) intent.setData(Uri.parse("market://search?q=pub:Sample Developer"));
			else intent.setData(Uri.parse("market://details?id=minolor.biz.bluetooth"));
			startActivity(intent);
		} catch (Exception e) {
		}
	}
	
	private void startBluetoothSettingsSysActivity(Context context) {
		try {
			Intent mPrefInt = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
			mPrefInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mPrefInt);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Puts an icon at index 0 of the toast's own view. If that view is not a ViewGroup, the
	 * exception is swallowed and no toast is shown.
	 */
	public static void showToast(Context context, CharSequence text, int drawableRes) {
		if (context != null) {
			Context appContext = context.getApplicationContext();
			if (appContext != null)
				try {
					Toast toast = Toast.makeText(appContext, text, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					ViewGroup toastView = (ViewGroup) toast.getView();
					ImageView iconView = new ImageView(appContext);
					iconView.setImageResource(drawableRes);
					toastView.addView(iconView, 0);
					toast.show();
				} catch (Exception e) {
				}
		}
	}
	
	/**
	 * getRemoteDevice throws IllegalArgumentException for a malformed address. The connection runs
	 * on its own thread while the system Bluetooth settings are opened.
	 */
	private void connectDevice(String address) {
		try {
			BluetoothDevice mDev = mBluetoothAdapter.getRemoteDevice(address);
			if (mDev != null) {
				ConnectThread mConnectThread = new ConnectThread(mDev);
				mConnectThread.start();
				startBluetoothSettingsSysActivity(this);
			}
		} catch (IllegalArgumentException e) {
		}
	}
	

	/**
	 * Hides the button text and disables it until setScanFinished. A running scan is cancelled
	 * before restarting, and the list is reset to bonded devices so found ones are appended below
	 * them.
	 */
	private void doDiscovery() {
		setTitle(R.string.scanning);
		scanButton.setTextColor(Color.TRANSPARENT);
		scanButton.setEnabled(false);
		scanProgress.setVisibility(View.VISIBLE);
		if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isDiscovering()) 
            	mBluetoothAdapter.cancelDiscovery(); 
            setPairedDevices(false); // load paired devices
            mBluetoothAdapter.startDiscovery();
        }
	}
	
	/**
	 * Returns true only if the adapter is already on or a direct enable() succeeded. After
	 * launching the enable request it returns false, and the scan continues in onActivityResult.
	 */
	private boolean startBluetoothAdapterEnable() {
		boolean enable = true;
		if (mBluetoothAdapter == null) enable = false;
		else if (!mBluetoothAdapter.isEnabled())
			try {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				enable = false;
			} catch (Exception e) {
				// Fall back to enabling the adapter directly
				try {
					enable = mBluetoothAdapter.enable();
				} catch (Exception e2) {
					enable = false;
				}
			}
		return enable;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_ENABLE_BT:
				// The user turned Bluetooth on, so the button now offers to turn it off and the
				// scan proceeds if the permission is held.
				if (resultCode == Activity.RESULT_OK) {
					mBluetoothEnableButton.setText(R.string.bluetooth_off);
					if (PermissionsUtils.getAccessLocationPermission(this)) doDiscovery();
				} else setScanFinished();
				break;
		}
	}
	
	/**
	 * Undoes doDiscovery's UI changes: restores the title with the version, hides progress and
	 * re-enables the button.
	 */
	private void setScanFinished() {
		setTitle(mTitleText);
		scanProgress.setVisibility(View.INVISIBLE);
		scanButton.setEnabled(true);
		scanButton.setTextColor(Color.WHITE);
	}
	
	private BroadcastReceiver setReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (context != null && intent != null) {
					String action = intent.getAction();
					if (BluetoothDevice.ACTION_FOUND.equals(action)) {
						BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						// Bonded devices are skipped because setPairedDevices already listed them;
						// only new ones raise the counter.
						if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
							mDevicesArrayAdapter.add(getDevLabel(device));
							newDevicesCounter += 1;
						}
					} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
						setScanFinished();
						// If no new device was found, the user is told so and the list is rebuilt
						// with the placeholder when nothing is bonded.
						if (newDevicesCounter == 0) {
							showToast(context, getText(R.string.none_found), R.drawable.bluetooth_button_disabled_icon);
							setPairedDevices(true);
						}
					}
				}
			}
		};
	}
	
	private static final int COMPONET_DEFAULT = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
    private static final int COMPONENT_ENABLED = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    private static final int COMPONENT_DISABLED = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    
    /**
     * DONT_KILL_APP keeps the app process running while the component state changes; any failure
     * is ignored.
     */
    private void setBroadcastReceiverState(Context context, String cls, int state) {
		if (context != null) 
			try {
				PackageManager pm = context.getPackageManager();
				ComponentName componentName = new ComponentName(context.getPackageName(), cls);
				pm.setComponentEnabledSetting(componentName, 
											  state,
											  PackageManager.DONT_KILL_APP);
			} catch (Exception e) {
			}
	}
    
    /**
     * One file shared by all four preference helpers, so keys must not clash between the int and
     * boolean settings.
     */
    private static final String PREFS_NAME = "minolor.biz.bluetooth.Bluetooth_WidgetProvider";
    
	public static void saveIntToPref(Context context, String name, int value) {
		if (context != null) {
			SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
			prefs.putInt(name, value);
			// commit writes synchronously before returning.
			prefs.commit();
		}
	}
	
	public static int loadIntFromPref(Context context, String name) {
		// A missing key or a null context yields 0, which the frame color reads as no frame.
		int res = 0;
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			res = prefs.getInt(name, 0);
		}
		return res;
	}
	
	public static void saveBooleanToPref(Context context, String name, boolean value) {
		if (context != null) {
			SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
			prefs.putBoolean(name, value);
			prefs.commit();
		}
	}
	
	public static boolean loadBooleanFromPref(Context context, String name) {
		// Defaults to false for a missing key or a null context, so both options start unchecked.
		boolean res = false;
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			res = prefs.getBoolean(name, false);
		}
		return res;
	}

	private static final String TAG = "BluetoothWidget_Activity";
	private static final boolean DEBUG = false;

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Continues the scan requested by the scan button when parseCode reports success,
		// otherwise resets the scan UI.
		if (PermissionsUtils.parseCode(requestCode, permissions, grantResults)) doDiscovery();
		else setScanFinished();
	}

	@Override
	public void onChange() {
		setTextOnOffButton();
		setPairedDevices(false);
	}

	private void ensureDiscoverable() {
		// Asks only when the adapter is not already connectable and discoverable, requesting 300
		// seconds.
		if (mBluetoothAdapter != null && mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}
	
}
