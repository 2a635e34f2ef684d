/*
 * Drives BluetoothWidgetActivity through the intents that open it, the launcher's and
 * ACTION_APPWIDGET_CONFIGURE, and checks its title, list, buttons, check boxes, About menu and
 * results. Every test starts from the phone that PhoneApp.onCreate sets up: static fields cleared,
 * adapter on, nothing paired. Broadcasts sent through the app, and the adapter state changes that
 * PhoneApp.Adapter turns into ACTION_STATE_CHANGED, reach the screen through the main looper. For
 * that reason open and click drain it with idle() before any assertion.
 */
package minolor.biz.bluetooth;

import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static android.bluetooth.BluetoothDevice.BOND_NONE;
import static minolor.biz.bluetooth.Start.device;
import static minolor.biz.bluetooth.Start.idle;
import static minolor.biz.bluetooth.Start.launcher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The configuration screen's jobs, opened by its intents. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * The application Robolectric created for this test, already reset by PhoneApp.onCreate. The
	 * adapter below comes from it, so it is on and has no bonded devices until a test changes it.
	 */
	private final PhoneApp app = PhoneApp.get();
	private final BluetoothAdapter adapter = BluetoothWidgetProvider.getBluetoothAdapter(app);
	private BluetoothWidgetActivity screen;

	/**
	 * setup() takes the activity through create, start and resume. idle() then runs whatever those
	 * steps posted, and the built screen is kept for click, list and text.
	 */
	private BluetoothWidgetActivity open(Intent intent) {
		screen = Robolectric.buildActivity(BluetoothWidgetActivity.class, intent).setup().get();
		idle();
		return screen;
	}

	private BluetoothWidgetActivity launch() {
		return open(launcher());
	}

	/**
	 * The click is handled at once, but the broadcasts or dialogs it causes may be posted, so the
	 * looper is drained afterwards.
	 */
	private void click(int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	private ListView list() {
		return screen.findViewById(R.id.list_devices);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * The state the screen returns to however a scan ends: title back to the app's name and
	 * version, scan button usable again, progress bar hidden.
	 */
	private void assertScreenRestored() {
		assertEquals("Bluetooth Widget 1.0 (1)", screen.getTitle().toString());
		assertTrue(screen.findViewById(R.id.button_scan).isEnabled());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressBarScanDev).getVisibility());
	}

	@Test
	public void opensWithTitleIconAndPairedDevices() {
		// Paired devices are set before launch because the list is expected to be filled when the
		// screen opens.
		shadowOf(adapter).setBondedDevices(Set.of(device("Headset", "00:11:22:33:44:55", 0x0404, BOND_BONDED)));
		launch();
		assertEquals("Bluetooth Widget 1.0 (1)", screen.getTitle().toString());
		assertTrue(screen.getWindow().hasFeature(Window.FEATURE_LEFT_ICON));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.title_paired_devices).getVisibility());
		assertEquals(1, list().getCount());
		// A paired row is the name, the device class as a word in brackets, a line break and the
		// address; class 0x0404 gives audio/video.
		assertEquals("Headset (audio/video)\n00:11:22:33:44:55", list().getItemAtPosition(0));
		assertEquals("Close", text(R.id.buttonClose));
		// With the adapter on, the on/off button offers to turn it off.
		assertEquals("Turn Bluetooth off", text(R.id.buttonBluetooth_On_Off));
	}

	@Test
	public void configureIntentAddsWidgetAndNothingPairedHidesTitle() {
		// Opened to configure widget 7, the screen labels its close button Add widget;
		// closeReturnsTheWidgetId checks that this id comes back.
		open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, BluetoothWidgetActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		assertEquals("Add widget", text(R.id.buttonClose));
		// With nothing paired, the header is hidden and the list starts empty. The No devices have
		// been paired row appears only after a scan, as later tests show.
		assertEquals(View.GONE, screen.findViewById(R.id.title_paired_devices).getVisibility());
		assertEquals(0, list().getCount());
	}

	@Test
	public void noAdapterToastsAndCancels() {
		// The cached adapter is cleared so that the screen looks it up again and finds Bluetooth
		// unsupported.
		ReflectionHelpers.setStaticField(BluetoothWidgetProvider.class, "mBluetoothAdapter", null);
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// Finishing in onCreate, the screen is destroyed without being resumed.
		screen = Robolectric.buildActivity(BluetoothWidgetActivity.class, launcher()).create().get();
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void scanEnablesBluetoothAsksPermissionAndAppendsFoundDevices() {
		// With the adapter off, the scan must go through the enable request before the permission
		// request.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
		launch();
		click(R.id.button_scan);
		ShadowActivity.IntentForResult enable = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		// The adapter is switched on before the result arrives, as the system would do before
		// answering RESULT_OK.
		adapter.enable();
		shadowOf(screen).receiveResult(enable.intent, Activity.RESULT_OK, null);
		// Coarse location is not granted on this phone, so once Bluetooth is on the screen asks
		// for it; the scan starts only after the grant below.
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals("android.permission.ACCESS_COARSE_LOCATION", request.requestedPermissions[0]);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals("Scanning for devices…", screen.getTitle().toString());
		assertFalse(screen.findViewById(R.id.button_scan).isEnabled());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.progressBarScanDev).getVisibility());
		// Discovery is started on the adapter itself, not just shown on screen.
		assertTrue(adapter.isDiscovering());

		// A listed major class, an unlisted one, and a bonded device that is listed already.
		for (BluetoothDevice found : new BluetoothDevice[] { device("Phone", "11:22:33:44:55:66", 0x020C, BOND_NONE),
				device("Gadget", "22:33:44:55:66:77", 0x1F00, BOND_NONE), device("Headset", "00:11:22:33:44:55", 0x0404, BOND_BONDED) })
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		// Found devices are broadcast before discovery ends. After idle the list holds two rows,
		// so the bonded headset is skipped. Rows keep the order in which they were found, and
		// class 0x1F00 gets no bracketed word.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertEquals(2, list().getCount());
		assertEquals("Phone (phone)\n11:22:33:44:55:66", list().getItemAtPosition(0));
		assertEquals("Gadget\n22:33:44:55:66:77", list().getItemAtPosition(1));
		assertScreenRestored();
		// Devices were found, so the No devices found toast was not shown.
		assertFalse(ShadowToast.showedToast("No devices found"));
	}

	@Test
	public void scanRestoresScreenWhenDeclinedDeniedOrNothingFound() {
		// Granting location up front lets the scan start straight away with the adapter on, with
		// no enable or permission prompt.
		shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
		launch();
		click(R.id.button_scan);
		assertEquals("Scanning for devices…", screen.getTitle().toString());
		// A scan that finds nothing shows a toast and puts a placeholder row in the list.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertScreenRestored();
		assertEquals("No devices found", ShadowToast.getTextOfLatestToast());
		assertEquals("No devices have been paired", list().getItemAtPosition(0));

		// A denial delivered directly, with request code 108 and no permission names, also
		// restores the screen.
		screen.onRequestPermissionsResult(108, new String[0], new int[] { PackageManager.PERMISSION_DENIED });
		assertScreenRestored();

		// With the adapter off, the scan first asks to enable Bluetooth; declining that request
		// also ends the scan.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
		click(R.id.button_scan);
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertScreenRestored();
	}

	@Test
	public void onOffButtonSwitchesSettledStatesAndFollowsTheAdapter() {
		launch();
		// From the settled on state, a click leaves the shadow adapter at STATE_OFF straight away.
		click(R.id.buttonBluetooth_On_Off);
		assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());
		assertEquals("Turn Bluetooth on", text(R.id.buttonBluetooth_On_Off));
		// The label follows the ACTION_STATE_CHANGED broadcast that PhoneApp.Adapter sends for
		// each change, so turning on already shows Turn Bluetooth off.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_ON);
		idle();
		assertEquals("Turn Bluetooth off", text(R.id.buttonBluetooth_On_Off));
		// While the adapter is turning on, a click leaves its state as it is.
		click(R.id.buttonBluetooth_On_Off);
		assertEquals(BluetoothAdapter.STATE_TURNING_ON, adapter.getState());
	}

	@Test
	public void turnOffAtShutdownIsStoredAndSwitchesTheBootReceiver() {
		launch();
		// Besides the stored preference, the option sets the boot receiver's enabled state in the
		// package manager.
		ComponentName boot = new ComponentName(app, BtWidgetBootReceiver.class);
		((CheckBox) screen.findViewById(R.id.checkTurnOffShutdown)).setChecked(true);
		assertTrue(BluetoothWidgetActivity.loadBooleanFromPref(app, Constants.TURN_OFF_WHEN_REBOOT_KEY));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));
		// With the option checked, a shutdown broadcast turns the adapter off.
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		idle();
		assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());

		((CheckBox) screen.findViewById(R.id.checkTurnOffShutdown)).setChecked(false);
		assertFalse(BluetoothWidgetActivity.loadBooleanFromPref(app, Constants.TURN_OFF_WHEN_REBOOT_KEY));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(boot));
	}

	@Test
	public void bootReceiverLeavesBluetoothOnWhileOptionIsOff() {
		// The option is unset on a fresh phone, so the receiver, called directly here, leaves the
		// adapter on.
		new BtWidgetBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
	}

	@Test
	public void aboutMenuRequestsDiscoveryAndOpensPages() {
		launch();
		// Item 0 asks the system to make the phone discoverable; items 1 to 3 open pages by their
		// data URIs.
		String[] expected = { BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, "https://author.example/home",
				"market://details?id=minolor.biz.bluetooth", "market://search?q=pub:Sample Developer" };
		for (int item = 0; item < 4; item++) {
			// The menu is opened anew for each item.
			click(R.id.buttonAbout);
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(menu).clickOnItem(item);
			Intent started = shadowOf(screen).getNextStartedActivity();
			if (item == 0) {
				assertEquals(expected[0], started.getAction());
				// The discoverable request asks for 300 seconds.
				assertEquals(300, started.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
			} else
				assertEquals(expected[item], started.getDataString());
		}
		// Once the adapter is already connectable and discoverable, item 0 starts nothing.
		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		click(R.id.buttonAbout);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void closeReturnsTheWidgetId() {
		open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, BluetoothWidgetActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		// Close in configure mode finishes with RESULT_OK and an intent carrying the widget id.
		click(R.id.buttonClose);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(7, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void tappingAPairedDeviceConnectsAndOpensSettings() throws InterruptedException {
		BluetoothDevice headset = device("Headset", "00:11:22:33:44:55", 0x0404, BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Set.of(headset));
		launch();
		// The tap starts a ConnectThread as a real thread, so idle() alone does not wait for it.
		shadowOf(list()).performItemClick(0);
		idle();
		// Every live ConnectThread is joined, so the static socket field is read only after the
		// connection attempt has ended.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof ConnectThread) thread.join();
		BluetoothSocket socket = ReflectionHelpers.getStaticField(ConnectThread.class, "mSocket");
		assertEquals(headset, socket.getRemoteDevice());
		assertTrue(socket.isConnected());
		// Besides connecting, the screen opened the system Bluetooth settings and finished with
		// RESULT_OK.
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void tappingTheNonePairedRowConnectsNothing() {
		launch();
		// Ending a scan that found nothing puts the placeholder row at position 0.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		shadowOf(list()).performItemClick(0);
		// Tapping the placeholder opens no activity, yet the result is still RESULT_OK.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}
}
