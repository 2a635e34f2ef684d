/*
 * Hosts the colour wheel in a dialog and hands the chosen colour to the caller's listener.
 * onCreate builds the wheel and sizes it. It wraps the listener so that a confirmed pick is
 * forwarded and then dismisses the dialog. Cancelling instead forwards whatever colour the centre
 * shows at that moment, so the caller gets a colour on either exit.
 */
package minolor.biz.bluetooth.pickcolor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

public class ColorPickerDialog extends Dialog {

    private OnColorSelectListener mListener;
    private static final int ALPHA_COLOR = 0xC0;
    private static float density = 1;
    private int mInitialColor = 0;
    private int titleId = 0;
	
	public ColorPickerDialog(Context context, int initialColor, OnColorSelectListener listener, int resTitleId) {
		super(context); 
		mInitialColor = initialColor;
		// Zero means no initial colour, so the centre starts as dark grey carrying the dialog's
		// 0xC0 alpha.
		if (mInitialColor == 0) mInitialColor = Color.argb(ALPHA_COLOR, 32, 32, 32);
		mListener = listener;
		titleId = resTitleId;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        density = getContext().getResources().getDisplayMetrics().density;
        final ColorPickerView colorPickerView = new ColorPickerView(getContext(),mInitialColor);
        OnColorSelectListener colorSelectListener = new OnColorSelectListener(){
            public void colorSelect(int color) {
                mListener.colorSelect(color);
                dismiss();
            }
        };
        colorPickerView.setColorChangedListener(colorSelectListener);
        colorPickerView.setAlphaColor(ALPHA_COLOR);
        // 220 dp in pixels; at density 2 this gives 440 px, a wheel radius of 220 and a centre
        // radius of 55.
        colorPickerView.setWidthAndHeight((int)(220 * density));

    	LinearLayout mLinearLayout = new LinearLayout(getContext());
        mLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
    	mLinearLayout.addView(colorPickerView);
    	setContentView(mLinearLayout);
        if ( titleId != 0 ){
        	this.setTitle(titleId);
        }
    	OnCancelListener cancelListener = new OnCancelListener(){
	    	public void onCancel(DialogInterface dialog) {
	    		mListener.colorSelect(colorPickerView.getSelectedColor());
	    	}
    	};
    	this.setOnCancelListener(cancelListener);

    }
}
