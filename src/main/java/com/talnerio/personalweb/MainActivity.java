/*
 * The Cordova host activity. On creation it publishes itself in Constants, reads any share or open
 * intent and then loads the start page; later intents arrive through onNewIntent. onStart and
 * onStop report foreground and background to BgLockManager. The other public methods let plug-in
 * code run JavaScript, ask for permissions and open the battery-optimization setting on the UI
 * thread.
 */
package com.talnerio.personalweb;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;

import com.talnerio.cordovatts.BgLockManager;
import com.talnerio.cordovatts.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    /**
     * Request codes that tag the two permission requests.
     */
    private static final int REQUEST_NOTIFICATION = 112;
    private static final int REQUEST_MICROPHONE = 113;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the intent is handled and the page loads, so plug-in code running for the
        // page finds a context.
        Constants.mainActivity = this;
        Constants.context = this;

        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // Handled before loadUrl, so sharedUrl or localSharedPdfPath already holds the shared item
        // when the page starts.
        handleSharedIntent(getIntent());

        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the launch one.
        setIntent(intent);
        handleSharedIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BgLockManager.onAppForeground();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BgLockManager.onAppBackground();
    }

    /** Runs the javascript: URL in the app's WebView; it counts as bridge activity. */
    public void loadJS(String js) {
        BgLockManager.onBridgeActivity();
        runJSWithoutHeartbeat(js);
    }

    /** Runs the javascript: URL without counting as bridge activity. */
    public void runJSWithoutHeartbeat(String js) {
        // js is passed to appView.loadUrl unchanged, so it must be a full javascript: URL.
        appView.loadUrl(js);
    }

    public void getNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from TIRAMISU on; on older versions
        // nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            runOnUiThread(() -> requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION));
        }
    }

    public void getMicroPhonePermission() {
        runOnUiThread(() -> requestPermissions(
                new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE));
    }

    public boolean isIgnoringBatteryOptimizations() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(getPackageName());
    }

    public void closeBatteryOptimizations() {
        // The outcome isn't reported back here; isIgnoringBatteryOptimizations tells it.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName()));
        runOnUiThread(() -> startActivity(intent));
    }

    /**
     * Text shared into the app becomes Constants.sharedUrl; a PDF shared or opened into the app is
     * copied into filesDir/files/ and its file name becomes Constants.localSharedPdfPath.
     */
    private void handleSharedIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        String type = intent.getType();
        // Only these two cases are handled; any other intent, such as a plain launch, leaves the
        // earlier values in Constants as they are.
        if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(type)) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text != null) {
                Constants.sharedUrl = text;
            }
        } else if ("application/pdf".equals(type)
                && (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action))) {
            // SEND carries the PDF in EXTRA_STREAM, VIEW carries it in the intent data.
            Uri uri = Intent.ACTION_SEND.equals(action)
                    ? intent.getParcelableExtra(Intent.EXTRA_STREAM) : intent.getData();
            String name = uri != null ? copySharedPdf(uri) : null;
            // A failed copy leaves the previous path in place.
            if (name != null) {
                Constants.localSharedPdfPath = name;
            }
        }
    }

    private String copySharedPdf(Uri uri) {
        String name = null;
        // Prefers the provider's display name; a failing query only logs, and the name then falls
        // back to the URI's last path segment.
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) name = cursor.getString(index);
            }
        } catch (Exception e) {
            Log.w("MainActivity", "no display name for " + uri);
        }
        if (name == null) name = uri.getLastPathSegment();
        if (name == null) return null;
        // Only the last segment is kept, so the copy stays inside files/.
        name = new File(name).getName();

        // The copy goes to files/ under the app's private filesDir; a PDF with the same name is
        // overwritten.
        File dir = new File(getFilesDir(), "files");
        dir.mkdirs();
        // Any failure in opening or copying is logged and gives null.
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(new File(dir, name))) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return name;
        } catch (Exception e) {
            Log.e("MainActivity", "copying the shared PDF failed", e);
            return null;
        }
    }
}
