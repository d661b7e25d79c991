/*
 * RelativeLayout counterpart of the inset scrim layouts. It stores the insets from
 * fitSystemWindows, and after the children are drawn it paints the styled drawable over the top,
 * bottom, left and right inset strips. Drawing starts off and is turned on only once insets arrive
 * and a drawable is present; the drawable's callback follows attach and detach.
 */
package com.renmelin.muzicadepetrecere2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout
{
	/**
	 * Stays null before the first fitSystemWindows call, so draw paints nothing until then.
	 */
	private android.graphics.Rect lastInsets;
	/**
	 * One Rect is reused for all four strips on every frame.
	 */
	private android.graphics.Rect scratchRect = new android.graphics.Rect();
	private android.graphics.drawable.Drawable statusBarBackground;
	private ScrimInsetsRelativeLayout.InsetsCallback insetsCallback;

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		loadAttributes(context, attrs, defStyle);
	}

	private void loadAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		// Shares the ScrimInsetsFrameLayout attribute set, so XML uses the same attribute; index 0
		// holds the drawable.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (typedArray == null) return;
		this.statusBarBackground = typedArray.getDrawable(0);
		typedArray.recycle();
		// The view does not draw itself until insets arrive.
		setWillNotDraw(true);
	}

	public void setOnInsetsCallback(ScrimInsetsRelativeLayout.InsetsCallback insetsCallback)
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
			int savedCount = canvas.save();
			// Translating by the scroll offset keeps the strips at the screen edges when the
			// content scrolls.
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
			// Left and right strips cover only the span between the top and bottom strips, so
			// corners are painted once. Example: height 1920, top 63 and bottom 126 give y 63 to
			// 1794.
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
		// The callback lets the drawable invalidate this view; it is cleared on detach.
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
		lastInsets = new Rect(insets);
		// Drawing is turned on only if a drawable exists.
		setWillNotDraw(statusBarBackground == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Consumes the insets, so the children do not also fit them.
		return true;
	}

	public interface InsetsCallback{

	}
}
