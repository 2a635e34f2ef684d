/*
 * Draws a touchable colour wheel and shows the picked colour in its centre circle. Moving a finger
 * over the wheel turns its angle and distance from the centre into a colour via interpColor, and
 * that colour fills the centre. Pressing the centre and releasing inside it reports that colour to
 * the listener. The centre paint holds the selection, and viewRadius drives drawing, measuring,
 * hit testing and the radial overlay, so setWidthAndHeight must rebuild that overlay.
 */
package minolor.biz.bluetooth.pickcolor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    private static final int VIEW_SIZE = 200;
    private static final double PI = Math.PI;
	
	private static final boolean DEBUG = false;
	private static final String TAG = "ColorPicker View";
	
    /**
     * When false the hue wheel is not drawn and touches are swallowed.
     */
    private boolean enable = true;
    private int alphaColor = 0xFF;
    
	private OnColorSelectListener mListener;
	private Paint mPaint;
    private Paint mBlackTranspPaint;
	private Paint mCenterPaint;
	private int[] mColors;
	/**
	 * mTrackingCenter marks a gesture that began inside the centre circle; mHighlightCenter
	 * records whether the finger is inside it now.
	 */
	private boolean mTrackingCenter;
	private boolean mHighlightCenter;
	
	private int viewRadius = VIEW_SIZE/2;
	private int centerRadius = viewRadius/4;

    public ColorPickerView(Context context) {
        super(context);
        init(context, Color.BLACK);
    }

    public ColorPickerView(Context c, int selectedColor) {
        super(c);
        init(c, selectedColor);
    }
    
    private void init(Context ctx, int selectedColor) {
        setWidthAndHeight(VIEW_SIZE);
    	// The first and last entries match so the sweep closes without a seam; interpColor splits
    	// the turn into nine equal segments between neighbours.
    	mColors = new int[] {
            0xFFFF0000, 0xFFFF00FF, 0xFF7F00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF7F,
            0xFF00FF00, 0xFFFFFF00, 0xFFFF7F00, 0xFFFF0000
        };
        // Centred at the origin because onDraw translates the canvas to the view centre.
        Shader s = new SweepGradient(0, 0, mColors, null);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setShader(s);
        mPaint.setStyle(Paint.Style.FILL);
        createRadialPaint();
        mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCenterPaint.setColor(selectedColor);
        mCenterPaint.setStrokeWidth(5);

    }
	
    /**
     * White at the centre fades to transparent at half the radius, stays transparent until 0.75,
     * then turns black at the edge; index 2 keeps the array default 0, which is fully transparent.
     */
    private void createRadialPaint(){ 
		int mRadialColors[] = new int[4]; 
		mRadialColors[0] = Color.WHITE ; 
		mRadialColors[1] = 0x00FFFFFF;
		mRadialColors[3] = Color.BLACK ; 

		float mRadialPosition[] = new float[4]; 
		mRadialPosition[0] = 0f; 
		mRadialPosition[1] = .5f; 
		mRadialPosition[2] = .75f; 
		mRadialPosition[3] = 1f; 
		mBlackTranspPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient radius is fixed when the shader is created, hence the rebuild whenever the
        // size changes.
        mBlackTranspPaint.setShader(new RadialGradient(0, 0, viewRadius, mRadialColors, mRadialPosition, Shader.TileMode.CLAMP));
		mBlackTranspPaint.setStyle(Paint.Style.FILL);
	} 

    public void setColorChangedListener(OnColorSelectListener listener) {
        mListener = listener;
    }
    
    public void setEnabled(boolean enabled) {
    	super.setEnabled(enabled);
    	enable = enabled;
    	invalidate();
    }

    /** 
     * Set the alpha of the colour. Will be used by onTouch(). 
     */ 
    public void setAlphaColor(int alphaColor) { 
        this.alphaColor = alphaColor; 
    } 
    /** 
     * Set the width and height of the view. Will be used by onMeasure() 
     */ 
    public void setWidthAndHeight(int widthHeight) {
        viewRadius = widthHeight/2;
        centerRadius = viewRadius/4; 
        createRadialPaint();
    } 
    
    public int getSelectedColor() {
    	return mCenterPaint.getColor();
    }
    
    @SuppressLint("DrawAllocation")
	@Override 
    protected void onDraw(Canvas canvas) {
		final float r = viewRadius; 
        canvas.translate(viewRadius, viewRadius);
        // Both layers cover the square around the wheel; the radial layer lightens the middle and
        // darkens toward and past the rim.
        if (enable) canvas.drawRect(new RectF(-r, -r, r, r), mPaint);//if not enable - draw only transparent cursor
        canvas.drawRect(new RectF(-r, -r, r, r), mBlackTranspPaint);
        canvas.drawCircle(0, 0, centerRadius, mCenterPaint);

        if (enable && mTrackingCenter) {
            int color = mCenterPaint.getColor();
            // The halo reuses the centre paint, so its style and colour are restored afterwards,
            // because setAlpha overwrites the colour's alpha.
            mCenterPaint.setStyle(Paint.Style.STROKE);

            if (mHighlightCenter) {
                mCenterPaint.setAlpha(0xFF);
            } else {
                mCenterPaint.setAlpha(0x80);
            }
            canvas.drawCircle(0, 0, centerRadius + mCenterPaint.getStrokeWidth(), mCenterPaint);

            mCenterPaint.setStyle(Paint.Style.FILL);
            mCenterPaint.setColor(color);
        }
    }

    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
        // The measure specs are ignored; the size always comes from viewRadius.
        setMeasuredDimension(viewRadius * 2, viewRadius * 2); 
    } 

    /**
     * Interpolates from s to d by fraction p, then darkens by prc percent of the value when prc is
     * positive, or lightens toward 255 when it is negative. For s 255, d 0, p 0.5 the result is
     * 128; prc 50 gives 64 and prc -50 gives 191.
     */
    private int calculateColorComponent(int s, int d, float p, double prc ) {
    	int coloValue = s + Math.round(p * (d - s));
    	if (prc != 0) {
    		if (prc>0) coloValue = (int)(coloValue - (coloValue * prc / 100));
    		else coloValue = (int)(coloValue - ((255 - coloValue) * prc / 100));
    	}
    	return coloValue;
    }
    
    private int interpColor(int colors[], float unit, double radius) { 
        int color;
        // The end values return the palette colour with its own alpha, without radius shading.
        if (unit <= 0) {
            color = colors[0];
        } else if (unit >= 1) {
            color = colors[colors.length - 1];
        } else {
            // Picks the segment: unit 0.3 gives p 2.7, mixing colors[2] and colors[3] at 0.7.
            float p = unit * (colors.length - 1);
            int index = (int)p;
            p -= index;

            double radPrc = 0;
            // Calculate percent of the color depending on radius 
            //low percent for radius less then inner radius
            //and big percent for outer distance
            if (radius >= (1.25*viewRadius))  color = Color.argb(alphaColor, 0x00, 0x00, 0x00); //always black on the bound of view
            else if (radius <= (0.1*viewRadius)) color = Color.argb(alphaColor, 0xFF, 0xFF, 0xFF); //always white in the center of view
            else {
            	// The inner band gives -80 to 0 (lighter) and the outer band 0 to just under 100
            	// (darker), which keeps components within 0 to 255; between 0.5 and 0.75 of the
            	// radius the hue is unshaded.
            	if (radius > 0.1*viewRadius && radius <= 0.5*viewRadius) radPrc = calculateRadiusPercent(radius, .5f);//maximum white for radius 50% 
            	else if (radius > 0.75*viewRadius && radius < 1.25*viewRadius) radPrc = calculateRadiusPercent(radius, .75f); //maximum black for radius from 75% to bound
            	//in the middle of radius color would not be changed
	            int colorSource = colors[index];
	            int colorDestination = colors[index + 1];
	            int r = calculateColorComponent(Color.red(colorSource), Color.red(colorDestination), p, radPrc);
	            int g = calculateColorComponent(Color.green(colorSource), Color.green(colorDestination), p, radPrc);
	            int b = calculateColorComponent(Color.blue(colorSource), Color.blue(colorDestination), p, radPrc);
            
	            color = Color.argb(alphaColor, r, g, b);
            }
        }
        return color;

    } 
    
    private double calculateRadiusPercent(double radius, float factor) {        	
		// Distance beyond factor times the radius, as a doubled percentage of the radius. With
		// radius 100, a touch at 100 and factor 0.75 give 50; a touch at 30 and factor 0.5 give
		// -40.
		return (200 * (radius - (viewRadius*factor)))/viewRadius;
    }
    
    @SuppressLint("ClickableViewAccessibility")
	@Override 
    public boolean onTouchEvent(MotionEvent event) {
    	if (!enable) return true;
        // Coordinates are taken relative to the centre, matching the translated canvas.
        float x = event.getX() - viewRadius;
        float y = event.getY() - viewRadius;
        double radius = Math.sqrt((x * x) + (y * y));
        // Far touches are consumed but ignored, except the release, which ends centre tracking.
        // Between 1.25 and 1.3 radii the picked colour is black.
        if (radius > 1.3*viewRadius && event.getAction() != MotionEvent.ACTION_UP) return true; 
        boolean inCenter = radius <= centerRadius; 
        
        switch (event.getAction()) { 
            case MotionEvent.ACTION_DOWN: 
            	// The choice made on press holds for the whole gesture.
            	mTrackingCenter = inCenter;
                if (inCenter) {
                    mHighlightCenter = true;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTrackingCenter) {
                    if (mHighlightCenter != inCenter) {
                        mHighlightCenter = inCenter;
                        invalidate();
                    }
                } else { 
                    // Screen y grows downward, so angles run clockwise like the sweep gradient: a
                    // touch straight below the centre gives pi/2 and unit 0.25.
                    float angle = (float)Math.atan2(y, x); 
                    // need to turn angle [-PI ... PI] into unit [0....1] 
                    float unit = (float) (angle/(2*PI)); 
                    if (unit < 0) { 
                        unit += 1; 
                    } 
                    // The colour changes only on move, so a tap on the wheel selects nothing.
                    mCenterPaint.setColor(interpColor(mColors, unit, radius)); 

                    invalidate(); 
                } 
            	break; 
            case MotionEvent.ACTION_UP:
                if (mTrackingCenter) {
                    // Releasing outside the centre cancels the confirmation.
                    if (inCenter && mListener != null) {
                        mListener.colorSelect(mCenterPaint.getColor());
                    }
                    mTrackingCenter = false;    // so we draw w/o halo
                    invalidate();
                }
                break;
        } 
        // Every event is consumed so the view keeps receiving the gesture.
        return true; 
    } 
}
