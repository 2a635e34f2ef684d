/*
 * The preference keys are read and written through BluetoothWidgetActivity's helpers. The three
 * action strings route intents: START toggles the adapter, UPDATE redraws the widgets, and
 * START_RECEIVER makes the service register its receiver.
 */
package minolor.biz.bluetooth;

// shared preference keys and intent actions
public class Constants
{
	// pref keys
	public static final String ENABLED_WIDGET_KEY = "enabled_bt_widget";
	public static final String FRAME_COLOR_KEY = "color_widget_frame";
	public static final String TURN_OFF_WHEN_REBOOT_KEY = "turn_off_when_reboot_device";
	public static final String SHOW_SETTINGS_BUTTONS_KEY = "show_widget_settings_buttons";
	
	// widget actions code
	public static final String START_WIDGET_PROVIDER = "minolor.biz.bluetooth.widget.action.START";
	/**
	 * Sent to the service, not the provider; BluetoothWidgetService.onStartCommand matches it.
	 */
	public static final String START_RECEIVER = "minolor.biz.bluetooth.widget.action.START_RECEIVER";
	public static final String UDATE_WIDGET_PROVIDER = "minolor.biz.bluetooth.widget.action.UPDATE";
}
