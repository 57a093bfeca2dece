/*
 * Runs the app as a phone would on screenshots named in the shots property, a comma-separated list
 * of PNG paths, and prints the notification title and window text whenever they change. Overlay
 * permission and consent go through the launcher, and CaptureService is built from the very Intent
 * the launcher started.
 */
package com.normezo.wzsim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.View;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as a phone would and prints what its user sees (see README); it asserts nothing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.ShadowReader.class, qualifiers = "w1080dp-h2400dp")
public class PhoneRun {
    /**
     * The last printed state, so output appears only when the title or the window text changes.
     */
    private String seen = "";

    @Test
    public void run() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ShadowActivity launcher = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        launcher.receiveResult(launcher.getNextStartedActivityForResult().intent, Activity.RESULT_OK, Host.consent());
        // Turned on before the service starts its capture, which AppTest expects to fail without
        // it.
        Host.targetSdk33Capture(true);
        ServiceController<CaptureService> c = Robolectric.buildService(CaptureService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        CaptureService s = c.get();
        for (String png : System.getProperty("shots", "").split(",")) {
            byte[] file = Files.readAllBytes(Path.of(png));
            Bitmap shot = BitmapFactory.decodeByteArray(file, 0, file.length);
            System.out.println("[screen] " + png);
            // Each screenshot is stretched to fill the whole virtual display.
            Host.frame(s, canvas -> canvas.drawBitmap(shot, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null));
            // The check always returns false, so each screenshot gets the full 8 s while its
            // changes are printed.
            Host.await(s, 8000, () -> {
                String now = "[notification] " + shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE)
                        + "\n[window]\n" + Host.overlay(s);
                if (!now.equals(seen)) System.out.println(seen = now);
                return false;
            });
        }
        c.destroy();
        // Shows whether destroy took the window down and released the capture display.
        System.out.println("[stopped] window shown: " + ((View) ReflectionHelpers.getField(s, "overlay")).isAttachedToWindow()
                + ", virtual displays: " + Host.captures());
    }
}
