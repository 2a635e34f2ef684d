/*
 * Callback that delivers a chosen colour as a packed ARGB int.
 */
package minolor.biz.bluetooth.pickcolor;

public interface OnColorSelectListener {
	 public void colorSelect(int color);
}
