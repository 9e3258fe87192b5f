/*
 * Each round builds the activity named by the current intent and pumps the main looper until that
 * activity starts another one or SETTLE_MS runs out. It then captures whichever window is on top.
 * The next round uses the intent that was caught. The run ends when a round catches none, catches
 * one without a component, or reaches ten screens.
 */
package com.tormetor.xedflixedu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part, for tools/run_app.sh: starts the app the way Android's launcher does, runs the
 * main looper, opens each activity that the app starts, and for each screen it reaches prints the
 * texts it shows and saves a screenshot under target/screens. It types and taps nothing. Not a
 * test: surefire runs it only when named (-Dtest=LauncherRun).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherRun {
    /**
     * The wait per screen, in milliseconds. A screen that starts nothing within this time is
     * captured and ends the run.
     */
    private static final long SETTLE_MS = 3000;

    @Test
    public void run() throws Exception {
        File screens = new File("target/screens");
        screens.mkdirs();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.tormetor.xedflixedu", SplashActivity.class.getName());
        // Capped at ten rounds, so an app that keeps starting activities still stops. The screens
        // are numbered 01 to 10.
        for (int screen = 1; intent != null && screen <= 10; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Cleared so that the wait below can tell whether this screen started anything.
            intent = null;
            long settled = System.currentTimeMillis() + SETTLE_MS;
            // Each round idles the looper, checks for a started activity, then sleeps 50 ms so
            // that work on background threads can post back. That gives at most about 60 rounds
            // per screen.
            while (intent == null && System.currentTimeMillis() < settled) {
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(activity).getNextStartedActivity();
                Thread.sleep(50);
            }
            // An implicit intent names no class to build, so the run stops after capturing this
            // screen.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("The app sent an intent for another app: " + intent);
                intent = null;
            }
            // The latest dialog from the whole run is only used while it is still showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            View window = dialog != null && dialog.isShowing()
                    ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
            // For example, screen 3 as SplashActivity is named 03-SplashActivity.
            String name = String.format("%02d-%s", screen, type.getSimpleName());
            System.out.println("== Screen " + name + (window == activity.getWindow().getDecorView() ? "" : " (dialog)"));
            printTexts(window);
            save(window, new File(screens, name + ".png"));
        }
    }

    private static void printTexts(View view) {
        // A view that is not shown is skipped along with all its children, since isShown is false
        // for each of them too.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText prints its hint instead, since that is what the screen displays.
            CharSequence shown = text.getText().length() == 0 && text instanceof EditText ? text.getHint() : text.getText();
            if (shown != null && shown.length() > 0) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View view, File file) throws Exception {
        // Sized from the laid-out window. A zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file.getPath());
    }
}
