/*
 * Robolectric tests of the launcher and CaptureService, each run against a local AnalysisServer on
 * a free port that the wzsim.api property points at, with the Host's target-SDK-33 capture setting
 * on; both are undone after each test. The launcher tests check which Intent follows each
 * permission and consent result. The service tests reach the overlay, virtual display and
 * timestamps through reflection on private fields, draw frames into the capture surface, and wait
 * on the service's loopers through Host.await.
 */
package com.normezo.wzsim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import analysis.AnalysisServer;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.ShadowReader.class, qualifiers = "w1080dp-h2400dp")
public class AppTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and the one it picked is read back from the
        // server's address.
        server = AnalysisServer.start(0);
        System.setProperty("wzsim.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/wzsim/analyze");
        Host.targetSdk33Capture(true);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("wzsim.api");
        Host.targetSdk33Capture(false);
    }

    /**
     * The overlay answer is set before the activity is built, since onCreate checks it at once;
     * setup takes the activity through create, start and resume.
     */
    private static ShadowActivity launch(boolean overlayAllowed) {
        ShadowSettings.setCanDrawOverlays(overlayAllowed);
        return shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void launcherStartsCaptureServiceOnlyWithGrantedConsent() {
        ShadowActivity a = launch(true);
        Intent consent = a.getNextStartedActivityForResult().intent;
        // A cancelled consent must start no service; the second launch then checks that a granted
        // result passes its code and the very same data Intent on.
        a.receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        a = launch(true);
        Intent data = Host.consent();
        a.receiveResult(a.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CaptureService.class.getName(), svc.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, svc.getIntExtra(CaptureService.EXTRA_CODE, 0));
        assertSame(data, svc.getParcelableExtra(CaptureService.EXTRA_DATA));
    }

    @Test
    public void launcherWithoutOverlayPermissionOpensItsSettings() {
        ShadowActivity a = launch(false);
        Intent next = a.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.getAction());
        assertEquals("package:com.normezo.wzsim", next.getDataString());
        // Only the settings page is opened; no consent screen follows it.
        assertNull(a.getNextStartedActivity());
    }

    private static CaptureService created() {
        return Robolectric.buildService(CaptureService.class).create().get();
    }

    /**
     * Builds the service with a granted-consent Intent and delivers one start command, then drains
     * the main looper so the work posted during start-up has run.
     */
    private static ServiceController<CaptureService> started() {
        Intent granted = new Intent().putExtra(CaptureService.EXTRA_CODE, Activity.RESULT_OK).putExtra(CaptureService.EXTRA_DATA, Host.consent());
        ServiceController<CaptureService> c = Robolectric.buildService(CaptureService.class, granted).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    @Test
    public void floatingWindowShowsWhileServiceLivesAndFollowsDrag() {
        ServiceController<CaptureService> c = Robolectric.buildService(CaptureService.class).create();
        TextView overlay = ReflectionHelpers.getField(c.get(), "overlay");
        assertTrue(overlay.isAttachedToWindow());
        assertEquals("模拟战助手启动中…", overlay.getText().toString());
        // A drag from (100,100) to (150,70) moves the window by +50 in x and -30 in y from where
        // it started, which the expected values take to be x 24 and y 160.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 70, 0));
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(24 + 50, lp.x);
        assertEquals(160 - 30, lp.y);
        // Destroying the service must take the window off the screen.
        c.destroy();
        assertFalse(overlay.isAttachedToWindow());
    }

    @Test
    public void everyStartCommandPutsServiceInForeground() {
        // A null Intent is also tried, as the system passes one when it restarts a service; both
        // must still put the service in the foreground with the ongoing notification.
        for (Intent intent : new Intent[] {new Intent(), null}) {
            CaptureService s = created();
            s.onStartCommand(intent, 0, 1);
            Notification n = shadowOf(s).getLastForegroundNotification();
            assertEquals("wzsim", n.getChannelId());
            assertEquals("模拟战助手运行中", n.extras.getString(Notification.EXTRA_TITLE));
            assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        }
    }

    @Test
    public void grantedConsentStartsOneCaptureUntilDestroyed() {
        ServiceController<CaptureService> c = started();
        // A second start command must not open a second capture: Host.captures counts the displays
        // named wzcap, and destroy must bring the count back to zero.
        c.startCommand(0, 2);
        assertEquals(1, Host.captures());
        assertEquals("👀 已开始自动分析\n对局中会自动看屏给建议", Host.overlay(c.get()));
        c.destroy();
        assertEquals(0, Host.captures());
    }

    @Test
    public void failedCaptureStartIsShown() {
        // With the Host setting cleared, starting the capture is expected to fail, and the failure
        // must be shown in the window.
        Host.targetSdk33Capture(false);
        CaptureService s = started().get();
        assertTrue(Host.overlay(s).startsWith("⚠️ 启动失败："));
    }

    private static void show(CaptureService s, String text) throws Exception {
        Paint paint = new Paint();
        paint.setTextSize(64);
        // Black 64-pixel text on a white frame; awaiting with a zero timeout drains the posted
        // work once and returns.
        Host.frame(s, c -> { c.drawColor(Color.WHITE); c.drawText(text, 60, 600, paint); });
        Host.await(s, 0, () -> true);
    }

    @Test
    public void screenTextReachesAnalysisAtMostEvery2500Ms() throws Exception {
        CaptureService s = started().get();
        show(s, "商店 安琪拉 王昭君 诸葛亮");
        long captured = ReflectionHelpers.getField(s, "lastCapture");
        // This frame comes within the 2500 ms limit, so lastCapture must not move; after the 4100
        // ms sleep the same text is captured and analysed.
        show(s, "关羽 吕布 赵云 花木兰 亚瑟");
        assertEquals(captured, (long) ReflectionHelpers.getField(s, "lastCapture"));
        assertTrue(Host.await(s, 30000, () -> Host.overlay(s).startsWith("🏆 推荐：法师阵容")));
        Thread.sleep(4100);
        show(s, "关羽 吕布 赵云 花木兰 亚瑟");
        assertTrue(Host.await(s, 30000, () -> Host.overlay(s).startsWith("🏆 推荐：战士阵容")));
    }

    private static String analysed(CaptureService s, String text, boolean sent) throws Exception {
        String before = Host.overlay(s);
        // Calls the private onOcrText directly, skipping capture and OCR. When nothing should be
        // sent, a zero timeout only drains the loopers once before the window is read.
        ReflectionHelpers.callInstanceMethod(s, "onOcrText", ReflectionHelpers.ClassParameter.from(String.class, text));
        Host.await(s, sent ? 10000 : 0, () -> !Host.overlay(s).equals(before));
        return Host.overlay(s);
    }

    @Test
    public void analysisAdviceIsShown() throws Exception {
        // Three of the line-up's five heroes are in the text, giving 3 * 100 / 5 = 60; 安琪拉 is on
        // the 商店 line so it is a pick, and 李白 appears off that line outside the line-up so it can
        // be sold.
        assertEquals("🏆 推荐：法师阵容（60%）\n👉 该拿：安琪拉\n💰 可卖：李白\n💡 还差：王昭君、诸葛亮",
                analysed(created(), "商店 安琪拉 关羽\n貂蝉 小乔 李白", true));
    }

    @Test
    public void textIsSentCutTo3500Characters() throws Exception {
        // Only the first 3500 characters are expected to be sent, so the heroes after the run of x
        // never reach the server, which then finds none.
        assertEquals("🏆 推荐：\n💡 未识别到英雄", analysed(created(), "x".repeat(3500) + "安琪拉 貂蝉 小乔", true));
    }

    @Test
    public void shortRepeatedOrEarlyTextsSendNothing() throws Exception {
        CaptureService s = created();
        assertEquals("模拟战助手启动中…", analysed(s, "安琪拉貂蝉", false));
        analysed(s, "商店 安琪拉 关羽 貂蝉", true);
        ((TextView) ReflectionHelpers.getField(s, "overlay")).setText("-");
        assertEquals("-", analysed(s, "关羽 吕布 赵云 亚瑟", false));
        Thread.sleep(4000);
        assertEquals("-", analysed(s, "商店 安琪拉 关羽 貂蝉", false));
    }

    @Test
    public void failedAnalysisIsShown() throws Exception {
        CaptureService s = created();
        // An unknown path makes the server answer 404, shown with its code; once the server is
        // stopped, the failed connection shows the network message. The new text differs from the
        // last one so it is not skipped as a repeat.
        System.setProperty("wzsim.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/other");
        assertEquals("⚠️ 分析失败(404)", analysed(s, "商店 安琪拉 关羽 貂蝉", true));
        server.stop(0);
        Thread.sleep(4000);
        assertEquals("⚠️ 网络错误，稍后重试", analysed(s, "商店 安琪拉 关羽 貂蝉 小乔", true));
    }
}
