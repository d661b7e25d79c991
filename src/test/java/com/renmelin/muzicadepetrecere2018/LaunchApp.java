/*
 * Runs the app under Robolectric as a manual launcher rather than a check. It starts or reuses a
 * local radio server, builds the activity that the manifest's launch intent names, and dumps each
 * screen as indented visible text plus a PNG. launch() finds the station class whose simple name
 * is "Radio" plus the station property, clicks that row and hands the recorded start intent to
 * openStation. openStation binds a pre-created AudioService, plays, opens the first row's
 * track-info item and captures each stage through show, which draws the screen and walks it with
 * print.
 */
package com.renmelin.muzicadepetrecere2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.renmelin.muzicadepetrecere2018.stubs.LocalRadioServer;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app here, where Robolectric is the host (not a test: Surefire's default includes skip it).
 * mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstation=172894]: starts the local radio
 * server, opens the launcher that the manifest names, prints each screen's visible text and writes
 * target/screenshots/*.png; with a station number it opens that station from the launcher, plays its first track and
 * shows the track info of its first row.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // server stays null when the port is taken, so the finally block stops only a server this
        // run started.
        LocalRadioServer server = null;
        try {
            // The port comes from the radio.port system property and defaults to 8000.
            server = LocalRadioServer.start(Integer.getInteger("radio.port", 8000));
        } catch (java.net.BindException e) {
            // A BindException means something already listens on that port, and the run carries on
            // with it instead of failing.
            System.out.println("(the local radio server already runs on that port: using it)");
        }
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // setup() creates, starts and resumes the activity and lays out its window, so show
            // can size and draw the decor view.
            Activity launcher = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            show("launcher", launcher, null);
            // The default empty string makes the compared name plain "Radio", and a station screen
            // opens only when a class has exactly the built name.
            String station = System.getProperty("station", "");
            for (int i = 0; i < MainActivity.STATIONS.length; i++) {
                // For example, -Dstation=172894 picks the index of the class named Radio172894 in
                // STATIONS.
                if (MainActivity.STATIONS[i].getSimpleName().equals("Radio" + station)) {
                    ((ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0))
                            .performItemClick(null, i, i);
                    // The row click only records the start intent, so the station activity is
                    // built by hand from that intent.
                    openStation(app, shadowOf(launcher).getNextStartedActivity(), station);
                }
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    /** Opens the station as the host does: its services run when it binds or starts them. */
    @SuppressWarnings("unchecked")
    private void openStation(Application app, Intent intent, String station) throws Exception {
        // Every media source reports a 600000 ms (ten-minute) duration with no preparation delay,
        // so the shadow player can prepare and play without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Running AsyncTask work inline makes each task finish within the call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The service is created once and its binder is registered for the AudioService component,
        // so the screen's bind connects to this same instance.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        // The class is loaded from the intent's component, so whichever station was clicked gets
        // built.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
        // runServices follows every step that may bind or start a service (setup, the play click,
        // the menu choice), so each capture sees that step's effect.
        StationTest.runServices(app, service);
        show("station" + station, screen, null);
        screen.findViewById(R.id.play).performClick();
        StationTest.runServices(app, service);
        // Advancing the main looper three seconds runs callbacks posted with delays up to that
        // long before the playing screen is captured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        show("station" + station + "-playing", screen, null);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Filling a ContextMenuBuilder by hand from the first row gives the row's menu without a
        // long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(0).createContextMenu(menu);
        // Items are matched by their title against the track-info string, and each match goes to
        // the activity's onContextItemSelected.
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(R.string.audio_context_menu_track_info).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        StationTest.runServices(app, service);
        show("station" + station + "-track-info", screen, ShadowDialog.getLatestDialog());
    }

    /**
     * The root must already be laid out: createBitmap rejects a zero width or height.
     */
    private static void show(String name, Activity activity, Dialog dialog) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " ==");
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dialogRoot = dialog.getWindow().getDecorView();
            System.out.println("-- dialog --");
            print(dialogRoot, "");
            // The 0x99 alpha dims the screen behind the dialog with translucent black.
            canvas.drawColor(0x99000000);
            // Centres the dialog: for a 360x640 root and a 300x200 dialog the canvas shifts by
            // (30, 220) before drawing.
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        File dir = new File("target/screenshots");
        dir.mkdirs();
        // Files are named after the screen, so a rerun overwrites the same PNGs.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Depth-first walk: a view that is not VISIBLE is skipped with its whole subtree. Non-empty
     * TextView text is printed, which includes buttons since they extend TextView, and each level
     * is indented two more spaces.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
