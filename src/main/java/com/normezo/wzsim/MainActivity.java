/*
 * Makes sure the app may draw over other apps, asks for screen-capture consent, and hands a
 * granted result to CaptureService before closing. Without the overlay permission it opens that
 * settings page and ends, so the app has to be launched again once the permission is granted.
 */
package com.normezo.wzsim;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

public class MainActivity extends Activity {

    private static final int REQ_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 悬浮窗权限：没有就先去系统设置里授予
        if (!Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            finish();
            return;
        }
        MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mpm.createScreenCaptureIntent(), REQ_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or denied consent starts nothing. On success the result code and the data
        // Intent, which carries the projection grant, travel to the service as extras.
        if (requestCode == REQ_CAPTURE && resultCode == RESULT_OK) {
            Intent svc = new Intent(this, CaptureService.class)
                    .putExtra(CaptureService.EXTRA_CODE, resultCode)
                    .putExtra(CaptureService.EXTRA_DATA, data);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc);
            else startService(svc);
        }
        // Finishes on every result, so no screen of its own stays open.
        finish();
    }
}
