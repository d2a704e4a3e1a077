/*
 * Sends the plug-in's general jobs through AppRunner.send, with replies of "ok:..." or
 * "error:...". It covers shared intents and files, device queries answered through Robolectric
 * shadows (connectivity, power, started activities, permission requests), background mode, the
 * sleep timer, last-read preferences and federated sign-in. Background mode and the sleep timer
 * act by injecting JavaScript, which RecordingWebView records in its static SCRIPTS list. The
 * count and lastScriptHas helpers read that list, so a test that needs a fresh view clears it
 * first.
 */
package com.talnerio.personalweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.talnerio.cordovatts.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The app's jobs, sent to the plug-in as the page's cordova.exec does. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * Scripts the bridge injects to switch background mode; only the newest script decides the
     * state a test sees.
     */
    private static final String ENABLE = "cordova.plugins.backgroundMode.enable();";
    private static final String DISABLE = "cordova.plugins.backgroundMode.disable();";

    @Test
    public void deviceOk() throws Exception {
        assertEquals("ok:ok", AppRunner.start().send("device#ok").await(5000));
    }

    @Test
    public void sharedTextAndPdfAreHandedOutOnce() throws Exception {
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://example.org/article");
        AppRunner app = AppRunner.start(text);
        assertEquals("ok:https://example.org/article", app.send("getlocalurl").await(5000));
        // Shared text is handed out once; a second request gets the "no shared url" error.
        assertEquals("error:no shared url", app.send("getlocalurl").await(5000));

        File pdf = new File(app.activity.getCacheDir(), "doc.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        app.open(pdf.getPath());
        // The opened PDF is copied into files/ under the files directory, and the reply gives a
        // path relative to the web reader.
        assertEquals("ok:webreader/doc.pdf", app.send("getlocalpdf").await(5000));
        File copy = new File(app.activity.getFilesDir(), "files/doc.pdf");
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(copy.toPath())));
        // The PDF too is handed out only once.
        assertEquals("error:no local pdf", app.send("getlocalpdf").await(5000));
    }

    @Test
    public void deletefileStaysInFiles() throws Exception {
        AppRunner app = AppRunner.start();
        File inside = new File(app.activity.getFilesDir(), "files/old.pdf");
        File outside = new File(app.activity.getFilesDir(), "x");
        inside.getParentFile().mkdirs();
        assertTrue(inside.createNewFile() && outside.createNewFile());

        assertEquals("ok:delete finish", app.send("deletefile", "old.pdf").await(5000));
        assertFalse(inside.exists());
        // A name that leaves files/ through ".." is refused with "error:failed", and the file
        // outside is kept.
        assertEquals("error:failed", app.send("deletefile", "../x").await(5000));
        assertTrue(outside.exists());
    }

    @Test
    public void appversion() throws Exception {
        assertEquals("ok:1.0.0", AppRunner.start().send("appversion").await(5000));
    }

    @Test
    public void network() throws Exception {
        AppRunner app = AppRunner.start();
        assertEquals("ok:online", app.send("network").await(5000));
        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the job reports "offline".
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("ok:offline", app.send("network").await(5000));
    }

    @Test
    public void batteryIgnoring() throws Exception {
        AppRunner app = AppRunner.start();
        assertEquals("ok:false", app.send("BatteryIgnoring").await(5000));
        PowerManager pm = (PowerManager) app.activity.getSystemService(Context.POWER_SERVICE);
        // The job answers for this package name only, so the shadow must be set for it.
        shadowOf(pm).setIgnoringBatteryOptimizations("com.talnerio.personalweb", true);
        assertEquals("ok:true", app.send("BatteryIgnoring").await(5000));
    }

    @Test
    public void turnOffOnBatteryOpensTheSystemRequest() throws Exception {
        AppRunner app = AppRunner.start();
        // The job replies before the settings screen starts, so the test waits for the started
        // activity.
        assertTrue(app.send("TurnOffOnBattery").await(5000).startsWith("ok:"));
        AppRunner.await(() -> shadowOf(app.activity).peekNextStartedActivity() != null, 2000);
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.getAction());
        assertEquals("package:com.talnerio.personalweb", started.getDataString());
    }

    @Test
    public void checkRecordAsksForTheMicrophone() throws Exception {
        AppRunner app = AppRunner.start();
        assertTrue(app.send("checkRecord").await(5000).startsWith("ok:"));
        // The permission request also comes after the reply, hence the wait.
        AppRunner.await(() -> shadowOf(app.activity).getLastRequestedPermission() != null, 2000);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(app.activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void openfilesOpensAPicker() throws Exception {
        AppRunner app = AppRunner.start();
        assertEquals("ok:open the files system", app.send("openfiles").await(5000));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(app.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void unknownAndEmptyCommands() throws Exception {
        AppRunner app = AppRunner.start();
        assertEquals("error:unknow command", app.send("nope").await(5000));
        // An empty command gets the argument error, not "unknow command".
        assertEquals("error:Expected one non-empty string argument.", app.send("").await(5000));
    }

    @Test
    public void backgroundModeFollowsTheAppAndTheBridge() throws Exception {
        AppRunner app = AppRunner.start();
        app.background();
        // Cleared after moving to the background, so only scripts caused by the later jobs count.
        RecordingWebView.SCRIPTS.clear();

        // A bridge call while in the background turns background mode on.
        app.send("device#ok").await(5000);
        assertTrue(AppRunner.await(() -> lastScriptHas(ENABLE), 2000));

        // After two minutes of looper time with no more bridge calls, background mode is switched
        // off again.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertTrue(lastScriptHas(DISABLE));

        app.send("device#ok").await(5000);
        assertTrue(AppRunner.await(() -> lastScriptHas(ENABLE), 2000));
        app.foreground();
        // Coming to the foreground switches it off as soon as the main looper runs.
        ShadowLooper.idleMainLooper();
        assertTrue(lastScriptHas(DISABLE));
    }

    @Test
    public void sleepTimerCountsDownAndEndsOnce() throws Exception {
        AppRunner app = AppRunner.start();
        app.send("setSleepTimer", 2);
        // 3.5 s covers both ticks of the 2-second timer; by then the end script must have been
        // sent exactly once.
        AppRunner.await(() -> false, 3500);
        assertTrue(RecordingWebView.SCRIPTS.contains("javascript:window['sleepTimerProgress'](1, 2)"));
        assertEquals(1, count("sleepTimerEnd"));
    }

    @Test
    public void sleepTimerResumesReportsAndEnds() throws Exception {
        AppRunner app = AppRunner.start();
        app.send("resumeSleepTimer", 50, 60);
        // A tick in the resume's own millisecond reports 50; one a millisecond late in the next
        // second already reports 52.
        assertTrue(AppRunner.await(() -> RecordingWebView.SCRIPTS.contains(
                "javascript:window['sleepTimerProgress'](51, 60)") || RecordingWebView.SCRIPTS.contains(
                "javascript:window['sleepTimerProgress'](52, 60)"), 3000));
        app.send("endSleepTimer");
        // The short pause lets a tick already under way land before the count is taken.
        AppRunner.await(() -> false, 300);
        int progress = count("sleepTimerProgress");
        AppRunner.await(() -> false, 1500);
        // After endSleepTimer, no further progress scripts come.
        assertEquals(progress, count("sleepTimerProgress"));

        app.send("checkSleepTimerProgress", 60);
        // checkSleepTimerProgress sends exactly one report and does not end the timer.
        assertTrue(AppRunner.await(() -> count("sleepTimerProgress") == progress + 1, 2000));
        assertEquals(0, count("sleepTimerEnd"));
    }

    @Test
    public void lastReadIsKept() throws Exception {
        AppRunner app = AppRunner.start();
        // Stored as JSON under the book id; the arguments "42", "M1" and "reader" end up as
        // lastread, speaker and app.
        app.send("setlastread", "book1", "k", "f1", "https://example.org/f1", "1.2", "M1", "42", "600", "reader");
        app.send("setlastreadv2", "book2", "{\"page\":3}");
        SharedPreferences prefs = app.activity.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
        // Writes happen after the jobs return, so the test waits for both keys.
        assertTrue(AppRunner.await(() -> prefs.contains("book1") && prefs.contains("book2"), 3000));
        JSONObject book1 = new JSONObject(prefs.getString("book1", ""));
        assertEquals("42", book1.getString("lastread"));
        assertEquals("M1", book1.getString("speaker"));
        assertEquals("reader", book1.getString("app"));
        // setlastreadv2 stores its JSON string as given.
        assertEquals("{\"page\":3}", prefs.getString("book2", ""));
    }

    @Test
    public void federatedSignInSignsNobodyIn() throws Exception {
        AppRunner app = AppRunner.start();
        // FederatedAuth answers "" to login and userToken, which the plug-in reports as
        // "error:failed"; logout's "ok" passes through.
        assertEquals("error:failed", app.send("federatedlogin", "google").await(5000));
        assertEquals("error:failed", app.send("federatedtoken", "google").await(5000));
        assertEquals("ok:ok", app.send("federatedlogout").await(5000));
    }

    private static int count(String name) {
        int n = 0;
        // Counts scripts calling window['name'], whatever the arguments.
        for (String js : RecordingWebView.SCRIPTS) if (js.contains("['" + name + "']")) n++;
        return n;
    }

    private static boolean lastScriptHas(String js) {
        int n = RecordingWebView.SCRIPTS.size();
        // Looks only at the newest script, so an enable followed by a disable reads as disabled.
        return n > 0 && RecordingWebView.SCRIPTS.get(n - 1).contains(js);
    }
}
