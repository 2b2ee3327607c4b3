/*
 * Resolves the launcher activity from the manifest, builds it through its full start-up, prints
 * and drains every intent it started, then calls show, which walks the window's view tree
 * depth-first to print it and draws the same tree into a PNG. The licence server has to be running
 * before the activity is built. show and print take any activity, so ScannerExampleStart reuses
 * show for its own screen.
 */
package com.talnovia.vinscanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.talnovia.stubs.LicenceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: runs the app in its host, Robolectric, with the licence server stand-in
 * running. It launches the launcher activity through the launcher intent, prints what the screen
 * shows and writes target/start.png. Not part of the test suite: `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started before setup() so the server is running for everything the activity does from
        // onCreate through onResume.
        LicenceServer.start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // If the manifest declares no launcher activity this is null, and the next line throws
        // NullPointerException.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException for a launcher class that is not an Activity, and
        // gives buildActivity the typed class it needs.
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the launcher intent makes getIntent() in the activity return what a real launch
        // would give; setup() runs create, start, postCreate, resume and makes the window visible.
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        // getNextStartedActivity removes one queued intent per call, so the loop empties the
        // queue; an intent with no component is printed by its action instead.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("Started: " + (started.getComponent() != null ? started.getComponent().getShortClassName() : started.getAction()));
        }
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder is missing.
        show(activity, "target/start.png");
    }

    /**
     * Prints the visible views, their texts, the web view's URL and any dialog, and writes a PNG
     * of the screen.
     */
    public static void show(Activity activity, String png) throws Exception {
        // The decor view is the root of the whole window, so views added with addContentView
        // appear in both the print and the image.
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(root, "  ");
        // The latest dialog may already be dismissed, so its message is printed only while it
        // still shows.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        }
        // The root must already be laid out, because a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png);
    }

    /**
     * Prints one line per view, indented two more spaces per level; a view that is INVISIBLE or
     * GONE is marked hidden and its children are skipped.
     */
    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        if (view.getVisibility() != View.VISIBLE) {
            System.out.println(line + " (hidden)");
            return;
        }
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"" + (view.isSelected() ? " (selected)" : "");
        }
        if (view instanceof WebView) {
            line += " " + shadowOf((WebView) view).getLastLoadedUrl();
        }
        System.out.println(line);
        // Recurses into each child in order, so the output follows drawing order from back to
        // front.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
