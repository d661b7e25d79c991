/*
 * Checks the launcher against the manifest and the station tables, then checks the scrim-inset
 * layouts and the scrolling text view with pixel reads and reflection. The launcher test takes the
 * list from the content view and compares titles with TITLES and click targets with STATIONS index
 * by index. The scrim test draws each of three layouts into a 100x100 bitmap before and after
 * insets arrive. The marquee test reads the TextView's private marquee through reflection.
 */
package com.renmelin.muzicadepetrecere2018;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The launcher, and the small views of the first commit that no screen uses yet. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    @Test
    public void launcherFromManifestListsStationsAndOpensThem() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher entry must be MainActivity, because the list below is read from
        // that class's screen.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The ListView must be the direct first child of android.R.id.content for this cast to
        // hold.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(MainActivity.STATIONS.length, list.getAdapter().getCount());
        for (int i = 0; i < MainActivity.STATIONS.length; i++) {
            assertEquals(app.getString(MainActivity.TITLES[i]), list.getAdapter().getItem(i));
            // getNextStartedActivity consumes each click's intent, so every pass sees only its own
            // start.
            list.performItemClick(null, i, i);
            assertEquals(MainActivity.STATIONS[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void scrimLayoutsPaintTheirDrawableOverTheInsetsOnly() {
        Application app = RuntimeEnvironment.getApplication();
        // The attribute gives an opaque red scrim colour, which the pixel checks compare with
        // Color.RED.
        android.util.AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.scrimInsetForeground, "#ffff0000").build();
        // 10 px at the top and 5 px at the bottom: on a 100 px tall layout the scrim covers rows
        // 0-9 and 95-99, so (50,2) and (50,97) turn red while (50,50) stays clear.
        Rect insets = new Rect(0, 10, 0, 5);
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(app, attrs);
        assertScrim(frame, () -> frame.fitSystemWindows(insets));
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(app, attrs);
        assertScrim(linear, () -> linear.fitSystemWindows(insets));
        ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(app, attrs);
        assertScrim(relative, () -> relative.fitSystemWindows(insets));
    }

    private static void assertScrim(ViewGroup layout, Runnable giveInsets) {
        // Before insets arrive nothing is painted, so a pixel inside the future top band reads 0,
        // fully transparent.
        assertEquals(0, draw(layout).getPixel(50, 2));
        giveInsets.run();
        Bitmap after = draw(layout);
        assertEquals(Color.RED, after.getPixel(50, 2));
        assertEquals(Color.RED, after.getPixel(50, 97));
        assertEquals(0, after.getPixel(50, 50));
    }

    /**
     * A raw 100 passed to measure is a size with UNSPECIFIED mode, and the explicit layout then
     * fixes the 100x100 bounds that the pixel checks rely on.
     */
    private static Bitmap draw(ViewGroup layout) {
        layout.measure(100, 100);
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scrollingTextViewKeepsItsMarqueeWhenFocusIsLost() throws Exception {
        // A plain Activity is enough as host because the view under test is added by hand.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        ScrollingTextView view = new ScrollingTextView(controller.get());
        view.setSingleLine();
        view.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        view.setText("A song title far too long for the fifty pixels it is given");
        LinearLayout layout = new LinearLayout(controller.get());
        // A 50 px wide slot makes the long title overflow, so marquee ellipsizing applies.
        layout.addView(view, new LinearLayout.LayoutParams(50, 40));
        controller.get().setContentView(layout);
        // Window focus is given before idling so that the marquee can start, and the first
        // assertion proves it did.
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, marqueeRunning(view));
        // Losing view focus and then window focus is the case under test, and the marquee must
        // still run afterwards.
        view.onFocusChanged(false, View.FOCUS_DOWN, null);
        controller.windowFocusChanged(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, marqueeRunning(view));
    }

    /**
     * A null marquee counts as not running. The result is a boxed Boolean, so assertEquals(true,
     * ...) compares objects.
     */
    private static Object marqueeRunning(TextView view) throws Exception {
        Field marquee = TextView.class.getDeclaredField("mMarquee");
        marquee.setAccessible(true);
        Method isRunning = marquee.getType().getDeclaredMethod("isRunning");
        isRunning.setAccessible(true);
        return marquee.get(view) != null && (Boolean) isRunning.invoke(marquee.get(view));
    }
}
