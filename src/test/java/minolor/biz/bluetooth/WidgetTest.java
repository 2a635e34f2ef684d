/*
 * Places widgets through the shadow AppWidgetManager and checks what the provider draws: images,
 * button state, frame and settings row. These are checked as the adapter changes, as the screen's
 * options change, and as the service that PhoneApp plays the system for is bound, replaced and let
 * go. The widget views are the ones the shadow manager inflated for each id, so idle() must run
 * after a click or state change before they are read. Start.drawable and Start.frame turn their
 * images into resource names or a colour for comparison.
 */
package minolor.biz.bluetooth;

import static minolor.biz.bluetooth.Start.drawable;
import static minolor.biz.bluetooth.Start.frame;
import static minolor.biz.bluetooth.Start.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import minolor.biz.bluetooth.pickcolor.ColorPickerDialog;
import minolor.biz.bluetooth.pickcolor.ColorPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The widget, the service and receivers behind it, and the screen's options that it shows. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private final PhoneApp app = PhoneApp.get();
	private final BluetoothAdapter adapter = BluetoothWidgetProvider.getBluetoothAdapter(app);
	private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);

	/**
	 * Creating a widget runs the provider's update for its id. idle() then lets posted work, such
	 * as the service's start command, finish before the view is returned.
	 */
	private View place() {
		int id = shadowOf(widgets).createWidget(BluetoothWidgetProvider.class, R.layout.bluetooth_widget_layout);
		idle();
		return shadowOf(widgets).getViewFor(id);
	}

	private BluetoothWidgetActivity launch() {
		BluetoothWidgetActivity screen = Robolectric.buildActivity(BluetoothWidgetActivity.class, Start.launcher()).setup().get();
		idle();
		return screen;
	}

	private void click(View view, int id) {
		view.findViewById(id).performClick();
		idle();
	}

	/**
	 * A single-pointer event at view coordinates x, y, with down and event times of 0 and no meta
	 * keys.
	 */
	private static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * setState goes through PhoneApp.Adapter, which broadcasts the change; idle() delivers it so
	 * the widget can be redrawn.
	 */
	private void switchTo(int state) {
		shadowOf(adapter).setState(state);
		idle();
	}

	private static void assertShows(View widget, String icon, String button, boolean enabled) {
		assertEquals(icon, drawable(widget, R.id.imageViewBluetoothStateIcon));
		assertEquals(button, drawable(widget, R.id.imageBack_On_Off));
		assertEquals(enabled, widget.findViewById(R.id.imageBack_On_Off).isEnabled());
	}

	/**
	 * The picker is reached by layout position, the first child of the first child of the dialog's
	 * content frame, so this depends on the dialog's view nesting.
	 */
	private static ColorPickerView wheel(ColorPickerDialog dialog) {
		return (ColorPickerView) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	private static boolean settingsRowShown(View widget) {
		return widget.findViewById(R.id.ButtonSettingsLayout).getVisibility() == View.VISIBLE;
	}

	@Test
	public void placingDrawsTheWidgetWhoseButtonsWork() {
		View widget = place();
		assertTrue(BluetoothWidgetActivity.loadBooleanFromPref(app, Constants.ENABLED_WIDGET_KEY));
		// Placing a widget stores the enabled flag and turns the running service's notReceiver()
		// to false.
		assertFalse(app.runningService().notReceiver());
		assertShows(widget, "bluetooth_button_icon", "bluetooth_button_on", true);
		assertEquals("default (frame)", frame(widget));
		assertFalse(settingsRowShown(widget));

		// When the adapter is settled, the on/off image toggles it both ways and the widget is
		// redrawn each time.
		click(widget, R.id.imageBack_On_Off);
		assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());
		assertShows(widget, "bluetooth_button_disabled_icon", "bluetooth_button_off", true);
		click(widget, R.id.imageBack_On_Off);
		assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());

		click(widget, R.id.imageButtSettings);
		// The settings buttons start activities through the application context, so the started
		// intents are read from the app's shadow.
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		click(widget, R.id.imageButtWidgetSettings);
		assertEquals(BluetoothWidgetActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void transitionsDisableTheButtonAndToastOnlyWhenSettled() {
		View widget = place();
		// During a transition the button is disabled and shows the target state's image with a
		// turning icon. A toast comes only once the state settles, so the count is 0 here and
		// still 1 after turning on.
		switchTo(BluetoothAdapter.STATE_TURNING_OFF);
		assertShows(widget, "bluetooth_button_turning_off_icon", "bluetooth_button_off", false);
		assertEquals(0, ShadowToast.shownToastCount());
		switchTo(BluetoothAdapter.STATE_OFF);
		assertEquals("Bluetooth is off", ShadowToast.getTextOfLatestToast());

		switchTo(BluetoothAdapter.STATE_TURNING_ON);
		assertShows(widget, "bluetooth_button_turning_on_icon", "bluetooth_button_on", false);
		assertEquals(1, ShadowToast.shownToastCount());
		switchTo(BluetoothAdapter.STATE_ON);
		assertEquals("Bluetooth is on", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsButtonsOptionIsStoredAndUpdateRedrawsEveryWidget() {
		// Two widgets show that the update broadcast redraws every placed id, not just one.
		View first = place(), second = place();
		BluetoothWidgetActivity screen = launch();
		((CheckBox) screen.findViewById(R.id.checkShowSettingsButtons)).setChecked(true);
		assertTrue(BluetoothWidgetActivity.loadBooleanFromPref(app, Constants.SHOW_SETTINGS_BUTTONS_KEY));
		// The check box only stores the option; the widgets change after the update broadcast to
		// the provider.
		app.sendBroadcast(new Intent(Constants.UDATE_WIDGET_PROVIDER).setClass(app, BluetoothWidgetProvider.class));
		idle();
		assertTrue(settingsRowShown(first));
		assertTrue(settingsRowShown(second));
		((CheckBox) screen.findViewById(R.id.checkShowSettingsButtons)).setChecked(false);
		// After unchecking, Close alone is enough for the row to be hidden again, with no explicit
		// broadcast.
		click(screen.getWindow().getDecorView(), R.id.buttonClose);
		assertFalse(settingsRowShown(first));
	}

	@Test
	public void frameColourIsPickedOnTheWheelAndClearedByUnchecking() {
		View widget = place();
		BluetoothWidgetActivity screen = launch();
		CheckBox option = screen.findViewById(R.id.selectFrameColor);
		option.setChecked(true);
		ColorPickerDialog dialog = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		ColorPickerView wheel = wheel(dialog);
		// Straight below the centre at 60% of the radius: a quarter from violet 7F00FF to blue.
		touch(wheel, MotionEvent.ACTION_DOWN, 110, 176);
		touch(wheel, MotionEvent.ACTION_MOVE, 110, 176);
		touch(wheel, MotionEvent.ACTION_UP, 110, 176);
		// A tap on the centre accepts the colour and closes the dialog; the stored value carries
		// alpha C0.
		touch(wheel, MotionEvent.ACTION_DOWN, 110, 110);
		touch(wheel, MotionEvent.ACTION_UP, 110, 110);
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(0xC05F00FF, BluetoothWidgetActivity.loadIntFromPref(app, Constants.FRAME_COLOR_KEY));
		assertEquals("colour #C05F00FF", frame(widget));

		// Unchecking stores 0, and the frame falls back to the default resource.
		option.setChecked(false);
		idle();
		assertEquals(0, BluetoothWidgetActivity.loadIntFromPref(app, Constants.FRAME_COLOR_KEY));
		assertEquals("default (frame)", frame(widget));
	}

	@Test
	public void colourWheelIgnoresFarTouchesAndCancelReportsTheShownColour() {
		launch().findViewById(R.id.selectFrameColor).performClick();
		ColorPickerDialog dialog = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		// x 260 is 150 px right of the centre, outside the 110 px radius, so the wheel ignores the
		// touch.
		touch(wheel(dialog), MotionEvent.ACTION_DOWN, 260, 110);
		touch(wheel(dialog), MotionEvent.ACTION_MOVE, 260, 110);
		// Cancelling still stores the colour the dialog showed, 0xC0202020, since the far touch
		// changed nothing.
		dialog.cancel();
		idle();
		assertEquals(0xC0202020, BluetoothWidgetActivity.loadIntFromPref(app, Constants.FRAME_COLOR_KEY));
	}

	@Test
	public void appBindsTheServiceThatTracksStateUntilTheLastWidgetGoes() {
		// At start the app binds the service, and idle() runs the posted onServiceConnected. With
		// no widget placed, notReceiver() is true.
		idle();
		BluetoothWidgetService first = app.runningService();
		assertTrue(first.notReceiver());
		View widget = place();
		assertFalse(first.notReceiver());

		// PhoneApp.service() makes a new instance only when none runs, or when the running one
		// stopped itself and has no bindings. A different instance after onLowMemory therefore
		// shows the first was let go and a new one made. The old one reads true again, and the new
		// one tracks the widget.
		app.onLowMemory();
		idle();
		BluetoothWidgetService second = app.runningService();
		assertNotSame(first, second);
		assertTrue(first.notReceiver());
		assertFalse(second.notReceiver());
		// The replacement service handles the state change: it shows the toast and redraws the
		// widget.
		adapter.disable();
		idle();
		assertEquals("Bluetooth is off", ShadowToast.getTextOfLatestToast());
		assertShows(widget, "bluetooth_button_disabled_icon", "bluetooth_button_off", true);

		// Removing the last widget clears the enabled flag, and the service's notReceiver() reads
		// true again.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, BluetoothWidgetProvider.class));
		idle();
		assertFalse(BluetoothWidgetActivity.loadBooleanFromPref(app, Constants.ENABLED_WIDGET_KEY));
		assertTrue(second.notReceiver());
	}
}
