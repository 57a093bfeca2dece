package com.normezo.wzsim;

import static org.robolectric.Shadows.shadowOf;

import android.compat.Compatibility;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.widget.TextView;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;

/** The host's parts that Robolectric lacks (../shared/HOST-NOTES.md), for the tests and PhoneRun. */
final class Host {

    /** In native graphics the reader never says that no image is left; the latest is the next one. */
    @Implements(value = ImageReader.class, minSdk = 28, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class ShadowReader extends ShadowNativeImageReader {
        @RealObject ImageReader real;

        @Implementation
        protected Image acquireLatestImage() { return real.acquireNextImage(); }
    }

    /** The result Intent of a granted screen-capture consent: it carries a projection token. */
    static Intent consent() {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (p, m, args) -> {
                    if (m.getName().equals("asBinder")) return token;
                    if (m.getName().equals("applyVirtualDisplayFlags")) return args[0];
                    return m.getReturnType() == boolean.class ? true : m.getReturnType() == int.class ? 0 : null;
                });
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
    }

    /** A device leaves the capture-callback change off for an app that targets 33; Robolectric doesn't. */
    static void targetSdk33Capture(boolean on) {
        if (on) {
            Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
                @Override public boolean isChangeEnabled(long changeId) { return changeId != 269849258L; }
            });
        } else {
            Compatibility.clearBehaviorChangeDelegate();
        }
    }

    /** The compositor: draws one frame into the service's virtual display. */
    static void frame(CaptureService service, Consumer<Canvas> draw) {
        Surface surface = ((VirtualDisplay) ReflectionHelpers.getField(service, "vd")).getSurface();
        Canvas canvas = surface.lockHardwareCanvas();
        draw.accept(canvas);
        surface.unlockCanvasAndPost(canvas);
    }

    /** Runs what the service's thread and the main thread have been posted, until done holds or timeout ms pass. */
    static boolean await(CaptureService service, long timeout, BooleanSupplier done) throws InterruptedException {
        Looper bg = ((HandlerThread) ReflectionHelpers.getField(service, "bgThread")).getLooper();
        for (long end = System.currentTimeMillis() + timeout; ; Thread.sleep(50)) {
            shadowOf(bg).idle();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) return done.getAsBoolean();
        }
    }

    /** The service's virtual displays that DisplayManager lists. */
    static long captures() {
        return Arrays.stream(RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).getDisplays())
                .filter(d -> d.getName().equals("wzcap")).count();
    }

    static String overlay(CaptureService service) {
        return ((TextView) ReflectionHelpers.getField(service, "overlay")).getText().toString();
    }
}
