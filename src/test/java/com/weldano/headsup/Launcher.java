package com.weldano.headsup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in its host, Robolectric, as a phone would: a few apps installed, the Play Store's
 * billing service bound, then GlobalApplication and MainActivity; then notification access given,
 * so the system binds NotificationService, and another app posts a notification. Saves pictures
 * of the main screen and the heads-up under target/. Not part of the test run:
 * mvn -q test -Dtest=Launcher
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher extends HeadsUpTestCase {

    @Test
    public void launch() throws IOException {
        installApp("com.example.mail", "Mail");
        installApp("com.example.messenger", "Messenger");
        installApp("com.example.calendar", "Calendar");
        bindBillingStandIn();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets delayed main-thread work of the first two seconds run before the picture is taken.
        idleFor(2000);
        save(activity.getWindow().getDecorView(), "main-screen.png");

        startNotificationService().onNotificationPosted(
                notification("com.example.messenger", 7, "Anna", 0));
        idle();
        // The row's grandparent is the view added to the WindowManager. get(0) throws when no
        // heads-up is shown.
        View window = (View) headsUpRows().get(0).getParent().getParent();
        int width = mApp.getResources().getDisplayMetrics().widthPixels;
        // Width is pinned to the screen and height is left unspecified, so the window takes its
        // content's height. 360dp at xhdpi is 720 px.
        window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        save(window, "heads-up.png");
    }

    private static void save(View view, String name) throws IOException {
        // createBitmap throws on a zero width or height, so only a laid-out view can be saved.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        view.draw(new Canvas(bitmap));
        // FileOutputStream creates no directories, so target/ must already exist.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file.getAbsolutePath());
    }
}
