/*
 * Runs a foreground service that, once given a screen-capture grant, mirrors the screen into an
 * ImageReader and runs Chinese OCR on one frame about every 2.5 seconds. OCR text that is long
 * enough, has changed and is not throttled is posted as JSON to an analysis endpoint. The JSON
 * reply is formatted into a short line-per-item tip and shown in a draggable floating TextView. A
 * background HandlerThread carries the frame callbacks and the HTTP call, while all overlay text
 * changes are posted to the main thread.
 */
package com.normezo.wzsim;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class CaptureService extends Service {

    private static final String TAG = "WzCapture";
    /**
     * Default endpoint only; analyze reads the system property wzsim.api first and falls back to
     * this value.
     */
    private static final String API = "https://analyze.example/api/wzsim/analyze";
    /**
     * A frame arriving sooner than this after the last processed frame is still acquired and
     * closed, then dropped.
     */
    private static final long CAPTURE_INTERVAL = 2500; // 自动截屏间隔 ms
    private static final String CH_ID = "wzsim";
    private static final int NOTI_ID = 0x1005;

    public static final String EXTRA_CODE = "resultCode";
    public static final String EXTRA_DATA = "resultData";

    private MediaProjectionManager mpm;
    private MediaProjection projection;
    private VirtualDisplay vd;
    private ImageReader reader;
    private WindowManager wm;
    private View overlayRoot;
    private TextView overlay;
    private WindowManager.LayoutParams lp;
    private TextRecognizer recognizer;
    /**
     * setOverlay is called from the background thread, so every TextView update is posted through
     * this main-looper handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private HandlerThread bgThread;
    private Handler bgHandler;
    /**
     * Filled in by startCapture from the display metrics; imageToBitmap depends on them, so no
     * frame can be converted before startCapture has run.
     */
    private int W, H, DPI;
    private boolean overlayAdded = false;
    /**
     * lastReq and lastText hold the time and trimmed text of the last request sent, and onOcrText
     * compares each new OCR result against them.
     */
    private long lastReq = 0;
    private String lastText = "";
    /**
     * True while analyze is running, so onOcrText skips new text until the current request
     * finishes.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private long lastCapture = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // ML Kit 中文OCR
        recognizer = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
        // This thread receives the virtual display callbacks, the image listener and the posted
        // analyze calls; onDestroy quits it.
        bgThread = new HandlerThread("wz-bg");
        bgThread.start();
        bgHandler = new Handler(bgThread.getLooper());
        createChannel();
        addOverlay();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground mode is entered before the intent is checked, so even a sticky restart with a
        // null intent becomes a foreground service, and getMediaProjection below runs inside a
        // service that is already in foreground with the media projection type.
        startForegroundCompat();
        // A sticky restart delivers a null intent with no grant, so capture stays off until a
        // start intent that carries one arrives.
        if (intent == null) return START_STICKY;
        int code = intent.getIntExtra(EXTRA_CODE, Activity.RESULT_CANCELED);
        Intent data = intent.getParcelableExtra(EXTRA_DATA);
        // The projection == null check makes a repeated start with a valid grant leave the running
        // projection and display in place rather than create a second pair.
        if (code == Activity.RESULT_OK && data != null && projection == null) {
            try {
                projection = mpm.getMediaProjection(code, data);
                startCapture();
            } catch (Exception e) {
                Log.e(TAG, "start failed", e);
                setOverlay("⚠️ 启动失败：" + e.getMessage());
            }
        }
        return START_STICKY;
    }

    @SuppressLint("WrongConstant")
    private void startCapture() {
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        W = dm.widthPixels; H = dm.heightPixels; DPI = dm.densityDpi;
        // Two buffers in RGBA_8888 at full screen size; a frame that is never closed keeps one of
        // them, so the listener closes every frame it acquires.
        reader = ImageReader.newInstance(W, H, PixelFormat.RGBA_8888, 2);
        vd = projection.createVirtualDisplay("wzcap", W, H, DPI,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                reader.getSurface(), null, bgHandler);
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override public void onImageAvailable(ImageReader r) {
                long now = System.currentTimeMillis();
                // The dropped frame is still acquired and closed, so the two-image queue keeps
                // draining while frames are skipped.
                if (now - lastCapture < CAPTURE_INTERVAL) { Image x = r.acquireLatestImage(); if (x != null) x.close(); return; }
                lastCapture = now;
                Image img = null;
                try { img = r.acquireLatestImage(); if (img == null) return; } catch (Exception e) { return; }
                Bitmap bmp = null;
                try {
                    bmp = imageToBitmap(img);
                } catch (Exception e) { Log.e(TAG, "bitmap", e); }
                // The image goes back to the reader as soon as its pixels are copied, before OCR
                // starts.
                if (img != null) img.close();
                if (bmp == null) return;
                doOcr(bmp);
            }
        }, bgHandler);
        setOverlay("👀 已开始自动分析\n对局中会自动看屏给建议");
    }

    private Bitmap imageToBitmap(Image image) {
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // Rows can be wider than the visible width. For example, with W=1080, pixelStride 4 and
        // rowStride 4352, the padding is 32 bytes, so the temporary bitmap is 1088 pixels wide.
        int rowPadding = rowStride - pixelStride * W;
        Bitmap bmp = Bitmap.createBitmap(W + rowPadding / pixelStride, H, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(buffer);
        // Cropping back to W×H removes the padding columns; the uncropped bitmap is recycled
        // unless createBitmap returned the same object.
        Bitmap cropped = Bitmap.createBitmap(bmp, 0, 0, W, H);
        if (cropped != bmp) bmp.recycle();
        // 宽度超过 720 时等比缩小
        if (cropped.getWidth() > 720) {
            // Height keeps the aspect ratio: a 1080×2400 frame becomes 720×1600 (2400 × 720/1080).
            int nw = 720, nh = (int)(cropped.getHeight() * (720f / cropped.getWidth()));
            Bitmap scaled = Bitmap.createScaledBitmap(cropped, nw, nh, true);
            cropped.recycle();
            return scaled;
        }
        return cropped;
    }

    private void doOcr(Bitmap bmp) {
        try {
            InputImage img = InputImage.fromBitmap(bmp, 0);
            // Recognition is asynchronous; on success the full recognized text goes to onOcrText,
            // and a failure is only logged.
            recognizer.process(img)
                .addOnSuccessListener(result -> onOcrText(result.getText()))
                .addOnFailureListener(e -> Log.e(TAG, "ocr", e));
        } catch (Exception e) { Log.e(TAG, "ocr call", e); }
    }

    private void onOcrText(String text) {
        if (text == null) return;
        String trimmed = text.trim();
        // Fewer than 6 non-blank characters is treated as nothing to analyze.
        if (trimmed.length() < 6) return;
        long now = System.currentTimeMillis();
        // The checks run in order: at most one request per 4 seconds, none for text equal to the
        // last request, and none while a request is running. Only when all pass are the time and
        // text recorded.
        if (now - lastReq < 4000) return; // 节流
        if (trimmed.equals(lastText)) return; // 内容没变不重试
        if (busy.get()) return;
        lastReq = now; lastText = trimmed;
        // analyze does blocking network I/O, so it runs on the background thread.
        bgHandler.post(() -> analyze(trimmed));
    }

    private void analyze(String text) {
        // The finally block clears this flag on every exit, including the early returns for a bad
        // status or missing result.
        busy.set(true);
        HttpURLConnection conn = null;
        try {
            URL url = new URL(System.getProperty("wzsim.api", API));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8000); conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            org.json.JSONObject body = new org.json.JSONObject();
            // Text longer than 3500 characters is cut to its first 3500 before it is sent.
            String t = text.length() > 3500 ? text.substring(0, 3500) : text;
            body.put("text", t);
            java.io.OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            int code = conn.getResponseCode();
            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(
                    code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder(); String ln;
            while ((ln = br.readLine()) != null) sb.append(ln);
            br.close();
            // Only exactly 200 counts as success; any other code, including other 2xx codes, is
            // shown in the overlay.
            if (code != 200) { setOverlay("⚠️ 分析失败(" + code + ")"); return; }
            org.json.JSONObject root = new org.json.JSONObject(sb.toString());
            // The reply must be an object with a "result" object inside; a missing or non-object
            // "result" shows a short error instead.
            org.json.JSONObject res = root.optJSONObject("result");
            if (res == null) { setOverlay("⚠️ 返回异常"); return; }
            setOverlay(formatResult(res));
        } catch (Exception e) {
            Log.e(TAG, "analyze", e);
            setOverlay("⚠️ 网络错误，稍后重试");
        } finally {
            busy.set(false);
            if (conn != null) conn.disconnect();
        }
    }

    private String formatResult(org.json.JSONObject r) {
        StringBuilder sb = new StringBuilder();
        String comp = r.optString("comp", "");
        int conf = r.optInt("confidence", 0);
        // The percentage is added only when comp is non-empty. For example, comp "A" with
        // confidence 80 gives the comp line followed by "A（80%）", and a missing confidence reads
        // as 0.
        sb.append("🏆 推荐：").append(comp).append(comp.isEmpty() ? "" : "（" + conf + "%）").append("\n");
        org.json.JSONArray picks = r.optJSONArray("picks");
        if (picks != null && picks.length() > 0) {
            sb.append("👉 该拿：");
            // Array items are joined with the Chinese enumeration comma; a missing or empty array
            // leaves out the whole line.
            for (int i = 0; i < picks.length(); i++) { if (i>0) sb.append("、"); sb.append(picks.optString(i)); }
            sb.append("\n");
        }
        org.json.JSONArray sells = r.optJSONArray("sells");
        if (sells != null && sells.length() > 0) {
            sb.append("💰 可卖：");
            for (int i = 0; i < sells.length(); i++) { if (i>0) sb.append("、"); sb.append(sells.optString(i)); }
            sb.append("\n");
        }
        String tip = r.optString("tip", "");
        if (!tip.isEmpty()) sb.append("💡 ").append(tip);
        // trim removes the trailing newline when no tip line follows.
        return sb.toString().trim();
    }

    private void addOverlay() {
        try {
            // TYPE_APPLICATION_OVERLAY is the overlay window type from Android O on; older
            // versions use TYPE_PHONE.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                    WindowManager.LayoutParams.TYPE_PHONE;
            lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.START; lp.x = 24; lp.y = 160;

            overlay = new TextView(this);
            overlay.setText("模拟战助手启动中…");
            overlay.setTextSize(13f);
            overlay.setTextColor(0xFFE8EEFF);
            overlay.setBackgroundColor(0xE6151F3D);
            overlay.setPadding(24, 16, 24, 16);
            // Long advice wraps at 72% of the screen width instead of spanning the whole screen.
            overlay.setMaxWidth((int)(getResources().getDisplayMetrics().widthPixels * 0.72));
            overlay.setOnTouchListener(new View.OnTouchListener() {
                // sx and sy hold the window position and tx and ty the raw finger position at
                // ACTION_DOWN; each move sets the position to the start plus the finger offset.
                int sx, sy; float tx, ty; boolean mv;
                @Override public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            sx = lp.x; sy = lp.y; tx = e.getRawX(); ty = e.getRawY(); mv = false; return true;
                        case MotionEvent.ACTION_MOVE:
                            int dx = (int)(e.getRawX()-tx), dy = (int)(e.getRawY()-ty);
                            if (Math.abs(dx)>6||Math.abs(dy)>6) mv = true;
                            // For example, a down at raw (500, 900) with the window at (24, 160),
                            // then a move to (540, 880), places the window at (64, 140).
                            lp.x = sx+dx; lp.y = sy+dy;
                            try { wm.updateViewLayout(overlay, lp); } catch (Exception ignored) {}
                            return true;
                        case MotionEvent.ACTION_UP: return true;
                    }
                    return false;
                }
            });
            overlayRoot = overlay;
            wm.addView(overlayRoot, lp);
            // removeOverlay checks this flag, so a failed addView is never followed by a
            // removeView.
            overlayAdded = true;
        } catch (Exception e) { Log.e(TAG, "addOverlay", e); }
    }

    private void setOverlay(final String text) {
        // The null check covers a call that arrives when addOverlay failed before the TextView was
        // assigned.
        ui.post(() -> { if (overlay != null) overlay.setText(text); });
    }

    private void removeOverlay() {
        // Clearing the flag after removal keeps a second call from trying to remove the same view
        // again.
        try { if (overlayAdded && overlay != null) { wm.removeView(overlayRoot); overlayAdded = false; } } catch (Exception ignored) {}
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the ongoing notification silent.
            NotificationChannel ch = new NotificationChannel(CH_ID, "模拟战助手", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    private void startForegroundCompat() {
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                new Notification.Builder(this, CH_ID) : new Notification.Builder(this);
        b.setContentTitle("模拟战助手运行中").setContentText("正在自动看屏并给出阵容建议")
         .setSmallIcon(android.R.drawable.ic_menu_view).setOngoing(true);
        Notification n = b.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q on, the foreground service type must declare media projection for
            // screen capture to be allowed.
            startForeground(NOTI_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else { startForeground(NOTI_ID, n); }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // Teardown releases the display first, then stops the projection and closes the reader, so
        // the display stops writing into the reader's surface before it is closed.
        try { if (vd != null) vd.release(); } catch (Exception ignored) {}
        try { if (projection != null) projection.stop(); } catch (Exception ignored) {}
        try { if (reader != null) reader.close(); } catch (Exception ignored) {}
        try { recognizer.close(); } catch (Exception ignored) {}
        removeOverlay();
        // quitSafely lets messages already queued, such as a posted analyze, finish before the
        // thread stops.
        if (bgThread != null) bgThread.quitSafely();
        super.onDestroy();
    }
}
