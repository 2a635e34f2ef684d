/*
 * Callback run after each state broadcast that BluetoothWidgetReceiver handles.
 */
package minolor.biz.bluetooth;

public interface OnStateChange
{
	void onChange ();
}
