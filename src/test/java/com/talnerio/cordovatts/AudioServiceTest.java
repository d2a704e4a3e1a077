/*
 * Exercises the audio service, its notification and the page callbacks they cause. Each test
 * starts the app afresh. Most first run bind, then drive media buttons or audio focus through
 * AppRunner helpers. They check the javascript: calls RecordingWebView recorded, the state kept in
 * Constants, and the last notification. play caches a generated WAV under the key k and plays it
 * with aca#online, so it depends on bind having made Constants.audioService available.
 */
package com.talnerio.cordovatts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.talnerio.personalweb.AppRunner;
import com.talnerio.personalweb.DeviceMedia;
import com.talnerio.personalweb.RecordingWebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notification and the audio: media buttons, audio focus and the notification commands. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of the call the app makes into the page. Play and focus gain send it with no
     * argument; other buttons and focus loss send a string such as 'next' or 'stop'.
     */
    private static final String CLICK = "javascript:window['cordovaNotificationClick']";

    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = AppRunner.start();
    }

    /** Binds the service through a command, as the page's first download or speak does. */
    private void bind() throws Exception {
        // The key nokey has no cache entry; the reply is awaited only so the command has finished,
        // and its result is not checked.
        app.send("aca#online", "nokey", "1", "1").await(5000);
        ServiceBinder.bindAudioServiceIfNeeded(Constants.context);
        // Waits up to 5 s for the bind, since later steps use Constants.audioService.
        assertTrue(AppRunner.await(ServiceBinder::isServiceBound, 5000));
    }

    /** Plays a cached WAV through the service under the current notification title. */
    private AppRunner.Reply play(double seconds) throws Exception {
        File file = new File(Constants.context.getCacheDir(), "a.wav");
        Files.write(file.toPath(), DeviceMedia.wav(seconds));
        // Caches under key k with the notification text Some text, which
        // updateNotificationTitleNamesTheNextNotification later asserts.
        AudioCacheManager.getInstance(Constants.context).cacheLocalAudio("k", file.getPath(), "Some text", "");
        // Returns without awaiting, so a caller can wait for TTS_FINISH or act during playback, as
        // the 20 s clip does.
        return app.send("aca#online", "k", "1", "1");
    }

    @Test
    public void mediaButtonsReachThePage() throws Exception {
        bind();
        // The buttons are pressed only after the 0.2 s clip has replied TTS_FINISH.
        assertEquals("ok:TTS_FINISH", play(0.2).await(10000));
        AppRunner.press("play");
        assertTrue(AppRunner.await(() -> RecordingWebView.SCRIPTS.contains(CLICK + "()"), 3000));
        AppRunner.press("next");
        assertTrue(AppRunner.await(() -> RecordingWebView.SCRIPTS.contains(CLICK + "('next')"), 3000));
        AppRunner.press("previous");
        // The previous button reaches the page as 'pre'.
        assertTrue(AppRunner.await(() -> RecordingWebView.SCRIPTS.contains(CLICK + "('pre')"), 3000));
    }

    @Test
    public void transientFocusLossStopsAndTheGainResumes() throws Exception {
        bind();
        // The controller uses the bound service's session token, which is why bind must come
        // first.
        MediaControllerCompat controller = new MediaControllerCompat(Constants.context, Constants.audioService.getSessionToken());
        // Twenty seconds keeps the clip playing through both focus changes.
        play(20);
        // The playback state can still be null before playing starts, hence the null check inside
        // the wait.
        assertTrue(AppRunner.await(() -> controller.getPlaybackState() != null
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING, 5000));
        AppRunner.focus("loss_transient");
        assertTrue(AppRunner.await(() -> RecordingWebView.SCRIPTS.contains(CLICK + "('stop')"), 3000));
        AppRunner.focus("gain");
        assertTrue(AppRunner.await(() -> RecordingWebView.SCRIPTS.contains(CLICK + "()"), 3000));
    }

    @Test
    public void mixMusicAsksToDuck() throws Exception {
        bind();
        app.send("mixMusic", true);
        AudioManager am = (AudioManager) Constants.context.getSystemService(Context.AUDIO_SERVICE);
        // Read from Robolectric's record of the last focus request; its duration hint must be
        // AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK.
        assertTrue(AppRunner.await(() -> shadowOf(am).getLastAudioFocusRequest() != null
                && shadowOf(am).getLastAudioFocusRequest().durationHint == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, 3000));
        // Checked only after the request was seen.
        assertTrue(Constants.isMixingMusic);
    }

    @Test
    public void updateNotificationTitleNamesTheNextNotification() throws Exception {
        bind();
        app.send("updateNotificationTitle", "Chapter 2");
        // The command's reply is not awaited; the title is polled in Constants instead.
        assertTrue(AppRunner.await(() -> "Chapter 2".equals(Constants.notificationTitle), 3000));
        assertEquals("ok:TTS_FINISH", play(0.2).await(10000));
        // The title comes from the earlier command and the text from the cache entry written by
        // play.
        assertEquals("Chapter 2", TestMedia.lastNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Some text", TestMedia.lastNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void hideNotificationUnbindsAndStopsTheService() throws Exception {
        bind();
        app.send("hideNotification");
        // Constants.audioService turning null marks the unbinding.
        assertTrue(AppRunner.await(() -> Constants.audioService == null, 3000));
        Application application = RuntimeEnvironment.getApplication();
        // Robolectric records the stopped service and exactly one unbound connection.
        Intent stopped = shadowOf(application).getNextStoppedService();
        assertEquals(AudioService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
    }

    @Test
    public void onlinestopPausesAndRefreshesTheNotification() throws Exception {
        bind();
        app.send("aca#onlinestop");
        assertTrue(AppRunner.await(() -> TestMedia.lastNotification() != null, 3000));
        // A Play action on the notification shows that playback is paused.
        assertEquals("Play", TestMedia.playPause());
        // A second onlinestop gets no reply within 300 ms, so await returns null.
        assertNull(app.send("aca#onlinestop").await(300));
    }

    @Test
    public void closeNotificationReplies() throws Exception {
        // No bind here: the command replies OK on its own.
        assertEquals("ok:OK", app.send("closeNotification").await(5000));
    }
}
