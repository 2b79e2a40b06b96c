/*
 * Resolves the launcher activity from the package manager, builds it through its full lifecycle,
 * then alternates main-looper time with real sleeps so the app's background threads can post back.
 * Afterwards it walks the window's view tree printing visible texts, draws the window into a
 * bitmap, overlays each dialog still showing over a dimmed layer, centred, and saves the result as
 * a PNG.
 */
package com.dranofen.mobi360;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the app as Android does, through the manifest's application and its
 * launcher activity, lets the main looper run past the splash, prints the texts that show in the window and
 * in any dialog, and writes a screenshot to target/start.png. Run it with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppController.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the manifest's MAIN/LAUNCHER activity; with none the result is null and the
        // next line throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException when the launcher class is not an Activity,
        // checking the type before it is built.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Sixty rounds of 100 ms looper time and 50 ms real sleep: 6 s of simulated time, at least
        // 3 s of wall time; the sleeps let background threads post work that idleFor then runs.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        View window = activity.getWindow().getDecorView();
        System.out.println("== window: " + activity.getClass().getName());
        printTexts(window);
        // Sized from the laid-out decor view; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        // The shown-dialogs list can still hold dialogs that have been dismissed, hence the
        // isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) {
                continue;
            }
            View decor = dialog.getWindow().getDecorView();
            System.out.println("== dialog");
            printTexts(decor);
            // Alpha 128 black dims everything drawn so far; with two dialogs the first is dimmed
            // again under the second.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.save();
            // Centring offset is (window - dialog) / 2, e.g. a 480-wide window and 320-wide dialog
            // give 80; save/restore stops the shift carrying over to the next dialog.
            canvas.translate((window.getWidth() - decor.getWidth()) / 2f, (window.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
            canvas.restore();
        }
        File png = new File("target/start.png");
        // Relative path, resolved against the working directory; target must already exist, as it
        // does under a Maven build.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass, such as a button, prints too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
