/*
 * Reads one drawable from the layout's styled attributes, keeps the latest system window insets,
 * and paints the drawable over the top, bottom, left and right inset strips after the children are
 * drawn. Drawing stays off until fitSystemWindows brings insets and finds a drawable. The
 * drawable's callback is tied to attach and detach, so the drawable can invalidate the view only
 * while it is attached.
 */
package com.renmelin.muzicadepetrecere2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that draws a drawable over the system window inset areas it receives
 * in fitSystemWindows.
 */
public class ScrimInsetsFrameLayout extends FrameLayout
{
	/**
	 * Copy of the insets from the last fitSystemWindows call; it is null before the first call,
	 * which keeps draw from painting.
	 */
	private android.graphics.Rect lastInsets;
	/**
	 * Reused for each strip, so draw allocates no Rect per frame.
	 */
	private android.graphics.Rect scratchRect = new android.graphics.Rect();
	private android.graphics.drawable.Drawable statusBarBackground;
	private ScrimInsetsFrameLayout.InsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		loadAttributes(context, attrs, defStyle);
	}

	private void loadAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		// Index 0 of the styleable array is the drawable; the defStyle from the three-argument
		// constructor is passed as the default style attribute.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (typedArray == null) return;
		this.statusBarBackground = typedArray.getDrawable(0);
		typedArray.recycle();
		// Marks the view as not drawing itself until fitSystemWindows turns drawing on, since
		// nothing can be painted before insets exist.
		setWillNotDraw(true);
	}

	public void setOnInsetsCallback(ScrimInsetsFrameLayout.InsetsCallback insetsCallback)
	{
		this.insetsCallback = insetsCallback;
	}

	@Override
	public void draw(android.graphics.Canvas canvas)
	{
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();
		if (lastInsets != null && statusBarBackground != null)
		{
			// Translating by the scroll offset keeps the strips fixed on screen when the content
			// scrolls.
			int savedCount = canvas.save();
			canvas.translate(getScrollX(), getScrollY());

			// Top.
			scratchRect.set(0, 0, width, lastInsets.top);
			statusBarBackground.setBounds(scratchRect);
			statusBarBackground.draw(canvas);

			// Bottom.
			scratchRect.set(0, height - lastInsets.bottom, width, height);
			statusBarBackground.setBounds(scratchRect);
			statusBarBackground.draw(canvas);

			// Left.
			scratchRect.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
			// The side strips span only between the top and bottom strips, so corners are not
			// painted twice. Example: for a 1080 x 1920 view with insets top 63, bottom 126, left
			// 0, the top strip is 0,0 to 1080,63 and the bottom is 0,1794 to 1080,1920, while the
			// left strip is 0,63 to 0,1794, which is empty.
			statusBarBackground.setBounds(scratchRect);
			statusBarBackground.draw(canvas);

			// Right.
			scratchRect.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
			statusBarBackground.setBounds(scratchRect);
			statusBarBackground.draw(canvas);
			canvas.restoreToCount(savedCount);
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Registering the view as callback lets an animated or state-changing drawable invalidate
		// it; the detach handler clears the callback so the drawable stops pointing at the view.
		if (statusBarBackground != null)
			statusBarBackground.setCallback(this);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (statusBarBackground != null)
			statusBarBackground.setCallback(null);
	}

	@Override
	protected boolean fitSystemWindows(android.graphics.Rect insets)
	{
		// Copied so later changes to the passed Rect do not alter the stored insets.
		lastInsets = new Rect(insets);
		// Drawing is turned on only when there is a drawable to paint.
		setWillNotDraw(statusBarBackground == null);
		// Asks for a redraw on the next animation frame so the new insets get painted.
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true marks the insets as consumed, so the view system does not pass them on to
		// the children.
		return true;
	}

	public interface InsetsCallback{

	}
}
