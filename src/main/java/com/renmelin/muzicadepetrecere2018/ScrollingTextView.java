/*
 * TextView that always reports itself as focused and passes on only focus gains, so TextView acts
 * as if it keeps focus. This lets behavior tied to focus, such as marquee scrolling, run without
 * the view really holding focus.
 */
package com.renmelin.muzicadepetrecere2018;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
    public ScrollingTextView(Context context)
    {
        super(context);
    }
    public ScrollingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused()
    {
        // Returns true whatever the real focus is.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect)
    {
        // Only gains reach TextView; a focus loss is dropped, so TextView never handles it.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused)
    {
        // Window focus losses are dropped in the same way.
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}
