/*
 * A PopupWindow that an animator can move around. ChronoLocation holds an x,y pair, and
 * ChronoLocationEvaluator interpolates between two of them in a straight line. An animator can
 * feed each interpolated value to setLocation, which moves the window while keeping its size.
 */
package dranerel.plandroid.features.chrono;

import android.animation.TypeEvaluator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

public class ChronoPopupWindow extends PopupWindow 
{
	public static class ChronoLocation 
	{

	    private int x;
	    private int y;

	    public ChronoLocation(int x, int y) 
	    {
	        this.x = x;
	        this.y = y;
	    }

	    public int getX() 
	    {
	        return x;
	    }

	    public void setX(int x) 
	    {
	        this.x = x;
	    }

	    public int getY() 
	    {
	        return y;
	    }

	    public void setY(int y) 
	    {
	        this.y = y;
	    }
	}
	
	public static class ChronoLocationEvaluator implements TypeEvaluator<ChronoLocation> 
	{

	    public ChronoLocation evaluate(float fraction, ChronoLocation startValue, ChronoLocation endValue) 
	    {
	        // Interpolates linearly and the cast truncates toward zero. For example, from (0,100)
	        // to (200,0) at fraction 0.5 gives (100,50).
	        int x = (int) (startValue.getX() + (fraction * (endValue.getX() - startValue.getX())));
	        int y = (int) (startValue.getY() + (fraction * (endValue.getY() - startValue.getY())));

	        // Returns a new object each time, so the start and end values are never modified.
	        return new ChronoLocation(x, y);
	    }

	}
	
	/**
	 * Holds the last position passed to setLocation; it is null until then.
	 */
	ChronoLocation location;
	

	/**
	 * The constructors only forward to the matching PopupWindow constructors.
	 */
	public ChronoPopupWindow(Context context) {
		super(context);
	}

	public ChronoPopupWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChronoPopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ChronoPopupWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public ChronoPopupWindow() {
		super();
	}

	public ChronoPopupWindow(View contentView) {
		super(contentView);
	}

	public ChronoPopupWindow(int width, int height) {
		super(width, height);
	}

	public ChronoPopupWindow(View contentView, int width, int height) {
		super(contentView, width, height);
	}

	public ChronoPopupWindow(View contentView, int width, int height, boolean focusable) 
	{
		super(contentView, width, height, focusable);
	}

	public void setLocation(ChronoLocation location) 
	{
	    this.location = location;
	    // In PopupWindow.update, a width and height of -1 mean the current size is kept and only
	    // the position changes.
	    update(location.getX(), location.getY(), -1, -1);
	}
}
