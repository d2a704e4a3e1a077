/*
 * Plays cached text-to-speech audio as a media browser service. ExoPlayer does the playback, a
 * MediaSessionCompat mirrors its state, and a media-style notification offers buttons that come
 * back as media-button intents. Clients bind through LocalBinder and call playLocalAudioForKey for
 * cached audio, or showLiteNotification and setLitePaused when the sound comes from elsewhere and
 * only the notification and session must change. Transport commands from the session, notification
 * or headset are not acted on here; they are passed to the web page by running
 * cordovaNotificationClick in MainActivity. Audio-focus state is shared through static fields on
 * Constants, and liteActive decides whether the notification follows ExoPlayer or the lite flags.
 */
package com.talnerio.cordovatts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.util.Log;
import com.talnerio.personalweb.MainActivity;
import com.talnerio.personalweb.R;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.cordova.CallbackContext;

public class AudioService extends MediaBrowserServiceCompat {

    private static final String CHANNEL_ID = "audio_channel";
    /**
     * startForeground, notify and cancel all use this id, so each update replaces the single
     * playback notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 101;

    /**
     * Static, so the set is shared by every instance of the service; a package is added only when
     * it resolves to a non-null name.
     */
    private static final Set<String> boundClients = new HashSet<>();

    private NotificationManager notificationManager;
    private MediaSessionCompat mediaSession;
    private ExoPlayer exoPlayer;

    private String currentUrl;
    private String currentTitle = "Default Title";
    private String currentContent = "Loading Content...";
    private AudioCacheManager audioCacheManager;
    /**
     * Returned from onBind, so in-process callers reach this exact instance through getService.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Set by playLocalAudioForKey and completed with "TTS_FINISH" when the player reaches
     * STATE_ENDED.
     */
    CallbackContext callbackContext = null;

    /**
     * Set only after startForeground succeeds and reset in clearServiceResource; it stops
     * ensureForegroundForPlayback from calling startForeground again.
     */
    private boolean isForeground = false;
    private AudioManager audioManager;
    /**
     * Set only when a transient focus loss hits during playback, so a later AUDIOFOCUS_GAIN
     * resumes only what the focus loss stopped.
     */
    private boolean pausedByFocusLoss = false;
    private volatile boolean liteActive = false;      // 简易通知是否正在展示
    private volatile boolean liteIsPlaying = false;   // 仅在 lite 模式下的播放/暂停状态

    public class LocalBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }

    /**
     * Per-instance record of bound callers; a caller whose package cannot be resolved is stored as
     * "unknown".
     */
    private final Set<String> boundPackages = new HashSet<>();

    /** 拿到 bindService 调用方的包名（通过 PackageManager 按 uid 查询） */
    private String getCallingPackageCompat() {
        int uid = Binder.getCallingUid();
        String[] pkgs = getPackageManager().getPackagesForUid(uid);
        // A uid shared by several packages yields several names; only the first is used.
        if (pkgs != null && pkgs.length > 0) return pkgs[0];
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder from super.onBind is discarded, so every caller, browser clients included,
        // receives the local binder.
        super.onBind(intent);
        String pkg = getCallingPackageCompat();
        if (pkg != null) boundClients.add(pkg);
        boundPackages.add(pkg == null ? "unknown" : pkg);

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        String pkg = getCallingPackageCompat();
        if (pkg != null) boundClients.remove(pkg);
        boundPackages.remove(pkg == null ? "unknown" : pkg);
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        audioCacheManager = AudioCacheManager.getInstance(this);
        currentTitle = Constants.notificationTitle != null
                ? Constants.notificationTitle : "Default Title";

        // The session must exist before any notification is built, because buildNotification reads
        // its token.
        initializeMediaSession();
        initializePlayer();
        initializeAudioFocusListener();
        createNotificationChannel();
    }

    private void initializeAudioFocusListener() {
        // Created lazily because checkAudioFocus and setMixMusicEnabled can reach here before
        // onCreate's call does.
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        // The listener lives in a static field and is built only once. onDestroy nulls it, so the
        // next onCreate builds a fresh one that captures the new instance's exoPlayer.
        if (Constants.afChangeListener == null) {
            Constants.afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // On a transient loss during playback, the page is asked to stop and the pause
                    // is remembered for the next gain. When nothing is playing, focus is simply
                    // given up.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        Constants.isAudioFocusLoss = true;
                        if (exoPlayer != null && exoPlayer.isPlaying()) {
                            pausedByFocusLoss = true;
                            Constants.mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Constants.mainActivity.loadJS("javascript:window['cordovaNotificationClick']('stop')");
                                }
                            });
                        } else {
                            audioManager.abandonAudioFocus(Constants.afChangeListener);
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        //加上回到页面上后焦点重新获得的case
                        Constants.isAudioFocusLoss = false;
                        // Resumes only when the earlier transient loss paused playback; a gain
                        // after a permanent loss resumes nothing.
                        if (pausedByFocusLoss) {
                            pausedByFocusLoss = false;
                            Constants.mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Constants.mainActivity.loadJS("javascript:window['cordovaNotificationClick']()");
                                }
                            });
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        // On a permanent loss focus is abandoned first. Without mixing, the page
                        // is told to stop and the resume flag is cleared. With mixing and audio
                        // still playing, focus is requested again at once so playback can continue
                        // next to the other app.
                        audioManager.abandonAudioFocus(Constants.afChangeListener);
                        Constants.isAudioFocusLoss = true;
                        if (!Constants.isMixingMusic) {
                            pausedByFocusLoss = false;
                            Constants.mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Constants.mainActivity.loadJS("javascript:window['cordovaNotificationClick']('stop')");
                                }
                            });
                        } else {
                            if (exoPlayer != null && exoPlayer.isPlaying()) {
                                // Within this branch isMixingMusic is true, so the level resolves
                                // to AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK.
                                int focusLevel = Constants.isMixingMusic
                                        ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                                        : AudioManager.AUDIOFOCUS_GAIN;

                                int res = audioManager.requestAudioFocus(
                                        Constants.afChangeListener,
                                        AudioManager.STREAM_MUSIC,
                                        focusLevel
                                );
                                if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                    Constants.isAudioFocusLoss = false;
                                }
                            }
                        }
                    }
                }
            };
        }
    }

    private void initializeMediaSession() {
        mediaSession = new MediaSessionCompat(this, "AudioService");
        mediaSession.setCallback(new MediaSessionCallback());
        mediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        );
        // The session is made active and its token published so media browser clients and the
        // system UI can connect to it.
        mediaSession.setActive(true);
        setSessionToken(mediaSession.getSessionToken());
        // exoPlayer is still null here because initializePlayer runs next, so this call returns
        // without setting a state.
        updatePlaybackState(PlaybackStateCompat.STATE_NONE);
    }

    private void initializePlayer() {
        // Passing false as the second argument keeps ExoPlayer from handling audio focus itself;
        // focus is managed by hand through AudioManager and the shared listener.
        exoPlayer = new ExoPlayer.Builder(this)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA).setContentType(C.CONTENT_TYPE_SPEECH).build(), false)
                .build();

        exoPlayer.addListener(new PlayerEventListener());
    }

    /**
     * Requests focus only when a loss was recorded earlier, and clears the flag only when the
     * request is granted. The level is MAY_DUCK when mixing with other music and full GAIN
     * otherwise.
     */
    private void checkAudioFocus() {
        if (Constants.isAudioFocusLoss) {
            // Rebuilds the listener when it is missing, for example after onDestroy has set it to
            // null.
            if (audioManager == null || Constants.afChangeListener == null)
                initializeAudioFocusListener();

            int focusLevel = Constants.isMixingMusic
                    ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                    : AudioManager.AUDIOFOCUS_GAIN;

            int res = audioManager.requestAudioFocus(Constants.afChangeListener,
                    AudioManager.STREAM_MUSIC, focusLevel);
            if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Constants.isAudioFocusLoss = false;
            }
        }
    }

    /**
     * Unlike checkAudioFocus, this requests focus whatever Constants.isAudioFocusLoss says, and it
     * leaves that flag unchanged.
     */
    public void setMixMusicEnabled(boolean mix) {
        if (audioManager == null || Constants.afChangeListener == null)
            initializeAudioFocusListener();
        int focusLevel;

        if (mix) {
            focusLevel = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
        } else {
            focusLevel = AudioManager.AUDIOFOCUS_GAIN;
        }

        audioManager.requestAudioFocus(Constants.afChangeListener,
                AudioManager.STREAM_MUSIC, focusLevel);
    }

    private void updatePlaybackState(int state) {
        // Does nothing before initializePlayer and after clearServiceResource sets the player to
        // null.
        if (exoPlayer == null) return;

        // The advertised action set never changes. Position comes from the player at call time,
        // and the speed is reported as 1.0f.
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY |
                                PlaybackStateCompat.ACTION_PAUSE |
                                PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS

                )
                .setState(state, exoPlayer.getCurrentPosition(), 1.0f);
        mediaSession.setPlaybackState(builder.build());
    }

    private void createNotificationChannel() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; on older versions the builder
        // ignores CHANNEL_ID. IMPORTANCE_LOW keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel c = new NotificationChannel(
                    CHANNEL_ID, "Audio Playback",
                    NotificationManager.IMPORTANCE_LOW
            );
            c.setDescription("Audio playback controls");
            c.setShowBadge(false);
            notificationManager.createNotificationChannel(c);
        }
    }

    private Notification buildNotification() {
        // The actions are added in the order previous, play/pause, next, which matches the indices
        // 0, 1, 2 passed to setShowActionsInCompactView.
        NotificationCompat.Action previousAction = new NotificationCompat.Action(
                android.R.drawable.ic_media_previous,
                "previous",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
        );

        // In lite mode the icon follows liteIsPlaying and ignores ExoPlayer. For example, after
        // setLitePaused liteIsPlaying is false, so the Play icon and label appear.
        final boolean isPlaying = liteActive
                ? liteIsPlaying
                : (exoPlayer != null && exoPlayer.isPlaying());
        NotificationCompat.Action playPauseAction = new NotificationCompat.Action(
                isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                isPlaying ? "Pause" : "Play",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)
        );

        NotificationCompat.Action nextAction = new NotificationCompat.Action(
                android.R.drawable.ic_media_next,
                "Next",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
        );

        // FLAG_IMMUTABLE satisfies the requirement from Android 12 on that every PendingIntent
        // declares its mutability.
        return new NotificationCompat.Builder(this, CHANNEL_ID)

                // ========= 基本信息 =========
                .setSmallIcon(R.drawable.ic_launch_logo)
                .setContentTitle(currentTitle)
                .setContentText(currentContent)

                // 点击通知 → 打开 App
                .setContentIntent(
                        PendingIntent.getActivity(
                                this,
                                0,
                                new Intent(this, MainActivity.class),
                                PendingIntent.FLAG_IMMUTABLE
                        )
                )

                // ========= MediaStyle =========
                .setStyle(
                        new androidx.media.app.NotificationCompat.MediaStyle()
                                .setMediaSession(mediaSession.getSessionToken())
                                .setShowActionsInCompactView(0, 1, 2)
                )

                // ========= 控制按钮（上一条 / 播放暂停 / 下一条） =========
                .addAction(previousAction)
                .addAction(playPauseAction)
                .addAction(nextAction)

                // ========= 可见性与优先级 =========
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setShowWhen(false)


                .setSilent(true)

                // ========= 行为控制 =========
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)

                .build();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later a media-button intent may start this service in a way that
            // requires startForeground soon after, so the notification is posted before the intent
            // is dispatched.
            if (intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                if (!isForeground) {
                    ensureForegroundForPlayback();
                }
            }
        }
        // handleIntent dispatches media-button intents to the session callback and does nothing
        // with other intents, including the null intent that START_STICKY delivers on restart.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        return START_STICKY;
    }

    // ========== 任务被移除 ==========
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removes the notification along with foreground status before stopping, so nothing stays
        // behind once the task is swiped away.
        stopForeground(true);
        stopSelf();
    }

    /**
     * currentUrl holds the local file path set by playLocalAudioForKey, so the failing file is
     * deleted and must be downloaded again. Any exception is logged and not rethrown.
     */
    private void handlePlaybackError() {
        try {
            if (currentUrl != null) {
                File f = new File(currentUrl);
                if (f.exists()) {
                    boolean ok = f.delete();
                    Log.w("AudioService", "Deleted damaged or unreadable audio file: " + ok);
                }
            }

            if (exoPlayer != null) {
                exoPlayer.stop();
            }

            Log.w("AudioService", "Playback error handled. Waiting for user to retry (frontend will trigger re-download).");
        } catch (Exception e) {
            Log.e("AudioService", "handlePlaybackError exception: " + e.getMessage(), e);
        }
    }

    private void ensureForegroundForPlayback() {
        // Also guards against a second startForeground from the media-button path and the session
        // callbacks.
        if (isForeground) {
            // Already foreground
            return;
        }
        try {
            Notification notification = buildNotification();
            startForeground(NOTIFICATION_ID, notification);
            isForeground = true;
        } catch (Exception e) {
            // isForeground stays false on failure, so the next call tries again.
            Log.e("AudioService", "startForeground for playback failed: " + e.getMessage(), e);
        }
    }

    public void updateNotification() {
        // Posting with the same id refreshes the icon and text; this alone does not make the
        // service foreground.
        Notification n = buildNotification();
        notificationManager.notify(NOTIFICATION_ID, n);
    }

    // 简易通知：不经 ExoPlayer 播放时展示标题与内容
    public void showLiteNotification(String title, String content) {
        // All state changes run on the main thread. liteActive is set before the notification is
        // built so that its icon follows liteIsPlaying. A null or empty title keeps the previous
        // title, a null content keeps the previous content, and an empty content is accepted.
        new Handler(Looper.getMainLooper()).post(() -> {
            liteActive = true;
            liteIsPlaying = true;
            if (title != null && !title.isEmpty()) currentTitle = title;
            if (content != null) currentContent = content;
            checkAudioFocus();
            applyLiteMetadata();
            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
            ensureForegroundForPlayback();
            updateNotification();
        });
    }

    // 当简易播放暂停时，仅更新通知的播放图标
    public void setLitePaused() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Does nothing once playLocalAudioForKey has cleared liteActive, so an ExoPlayer
            // notification is left alone.
            if (!liteActive) return;
            liteIsPlaying = false;
            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
            updateNotification();
        });
    }

    /**
     * Content goes into the artist field, so the system media UI shows it under the title.
     */
    private void applyLiteMetadata() {
        if (mediaSession == null) return;
        MediaMetadataCompat md =
                new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                                currentTitle)
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                                currentContent)
                        .build();
        mediaSession.setMetadata(md);
    }

    // ========== 暂停播放 ==========
    public void stopPlay() {
        // Pauses but keeps the media item loaded. Outside lite mode the refresh switches the icon
        // to Play, since exoPlayer.isPlaying() is now false.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (exoPlayer != null) {
                if (exoPlayer.isPlaying()) exoPlayer.pause();
                updateNotification();
            }
        });
    }


    /**
     * Plays only when the cache has the key; on a miss or a null path nothing plays and cb is
     * never called. liteActive is cleared first so the notification follows ExoPlayer.
     */
    public void playLocalAudioForKey(CallbackContext cb,
                                     String key,
                                     String title,
                                     float speed) {
        liteActive = false;
        if (audioCacheManager.hasCache(key)) {
            String path = audioCacheManager.getLocalPath(key);
            if (path == null) {
                Log.e("AudioServiceW", "playLocalAudio: localPath is null");
                return;
            }
            String content = audioCacheManager.getText(key);
            content = filterPrefixFromString(content);
            // These fields are written on the caller's thread, while the player work below is
            // posted to the main thread.
            currentUrl = path;
            currentTitle = title;
            currentContent = content;
            callbackContext = cb;
            checkAudioFocus();
            // A final copy is needed because the lambda cannot capture content, which is
            // reassigned above.
            String finalContent = content;
            new Handler(Looper.getMainLooper()).post(() -> {
                MediaMetadataCompat md =
                        new MediaMetadataCompat.Builder()
                                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, finalContent)
                                .build();
                if (mediaSession != null) {
                    mediaSession.setMetadata(md);
                    Log.d("terry", "playLocalAudioForKey: " + path);
                } else {
                    Log.e("AudioServiceW", "mediaSession is null, cannot update metadata");
                }

                if (exoPlayer != null) {
                    // path is a file-system path, so it is wrapped as a file Uri.
                    MediaItem item = MediaItem.fromUri(Uri.fromFile(new File(path)));
                    exoPlayer.setVolume(Constants.volume);
                    // Only the speed changes in the existing parameters; a speed of 1.5f, for
                    // example, plays at one and a half times normal rate.
                    exoPlayer.setPlaybackParameters(exoPlayer.getPlaybackParameters().withSpeed(speed));
                    exoPlayer.setMediaItem(item);
                    exoPlayer.prepare();
                    // Going foreground before play() means the notification is up when audio
                    // starts.
                    ensureForegroundForPlayback();
                    exoPlayer.play();

                } else {
                    Log.e("AudioServiceW", "exoPlayer is null, cannot play audio");
                }
            });
        }
    }

    /**
     * Strips one leading instruction prefix. For example, "Read aloud this text in British accent:
     * Hello" becomes "Hello", and "Read aloud this text: Hi" becomes "Hi". The lazy .*? stops at
     * the first colon. Text without the prefix is returned unchanged. text must be non-null.
     */
    public static String filterPrefixFromString(String text) {
        return text.replaceFirst(
                "^Read aloud this text(?:(?: in .*? accent:)|(?: in .*?:)|:)?\\s*",
                ""
        );
    }

    /**
     * Play and pause send the same argument-free call; the page decides which to do. The checks
     * avoid running script on an activity that is finishing or destroyed.
     */
    public void playBtnClick() {
        if (Constants.mainActivity != null &&
                !Constants.mainActivity.isFinishing() &&
                !Constants.mainActivity.isDestroyed()) {
            Constants.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Constants.mainActivity.loadJS("javascript:window['cordovaNotificationClick']()");
                }
            });
        } else {
            Log.w("AudioService", "playBtnClick: mainActivity is null or not valid, ignore onPlay");
        }
    }

    /**
     * When the activity is not usable, the command is dropped without logging.
     */
    public void preBtnClick() {
        if (Constants.mainActivity != null &&
                !Constants.mainActivity.isFinishing() &&
                !Constants.mainActivity.isDestroyed()) {
            Constants.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Constants.mainActivity.loadJS("javascript:window['cordovaNotificationClick']('pre')");
                }
            });
        }
    }

    public void nextBtnClick() {
        if (Constants.mainActivity != null &&
                !Constants.mainActivity.isFinishing() &&
                !Constants.mainActivity.isDestroyed()) {
            Constants.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Constants.mainActivity.loadJS("javascript:window['cordovaNotificationClick']('next')");
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // clearServiceResource only posts its work, so the cleanup runs after onDestroy returns.
        super.onDestroy();
        clearServiceResource();
        audioManager.abandonAudioFocus(Constants.afChangeListener);
        // Cleared so the next onCreate builds a listener bound to the new instance.
        Constants.afChangeListener = null;
    }

    /**
     * Public so the plugin can tear the service down. Besides stopping the service and releasing
     * the player and session, it resets the AudioCacheManager singleton; afterwards
     * updatePlaybackState does nothing because exoPlayer is null.
     */
    public void clearServiceResource() {
        new Handler(Looper.getMainLooper()).post(() -> {
            stopForeground(true);
            stopSelf();

            if (exoPlayer != null) {
                exoPlayer.release();
                exoPlayer = null;
            }
            if (mediaSession != null) {
                mediaSession.release();
                mediaSession = null;
            }
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID);
            }
            AudioCacheManager.clearInstance();
            audioManager.abandonAudioFocus(Constants.afChangeListener);
            isForeground = false;
        });
    }

    private class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            // The base implementation turns headset and notification key events into calls such as
            // onPlay, onPause and onSkipToNext below.
            return super.onMediaButtonEvent(mediaButtonIntent);
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            ensureForegroundForPlayback();
            preBtnClick();
        }

        @Override
        public void onPlay() {
            super.onPlay();
            ensureForegroundForPlayback();
            // The command is forwarded to the page; the player is not started here.
            playBtnClick();
        }

        @Override
        public void onPause() {
            super.onPause();
            // Sends the same toggle call as onPlay and does not try to go foreground.
            playBtnClick();
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToPrevious();
            ensureForegroundForPlayback();
            nextBtnClick();
        }
    }

    private class PlayerEventListener implements Player.Listener {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            int state;
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    state = PlaybackStateCompat.STATE_BUFFERING;
                    break;
                case Player.STATE_READY:
                    state = exoPlayer.isPlaying()
                            ? PlaybackStateCompat.STATE_PLAYING
                            : PlaybackStateCompat.STATE_PAUSED;
                    // For .mp3 paths the duration is sent to the page 200 ms later, in seconds as
                    // a float string; for example 83500 ms becomes "83.5". C.TIME_UNSET is
                    // skipped.
                    if (currentUrl.toLowerCase().endsWith(".mp3")) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            long duration = exoPlayer.getDuration();
                            if (duration != C.TIME_UNSET) {
                                Constants.mainActivity.loadJS("javascript:window['cordovaAudioDuration']('"
                                        + (duration / 1000.0f) + "')");
                            }
                        }, 200);
                    }
                    break;
                case Player.STATE_ENDED:
                    state = PlaybackStateCompat.STATE_STOPPED;
                    if (callbackContext != null) {
                        // Completes the pending JavaScript call from playLocalAudioForKey with
                        // "TTS_FINISH".
                        callbackContext.success("TTS_FINISH");
                    }
                    break;
                // Covers STATE_IDLE, which is entered after stop(), as in handlePlaybackError.
                default:
                    state = PlaybackStateCompat.STATE_STOPPED;
            }
            updatePlaybackState(state);
            updateNotification();
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Updates only the session state; the notification is refreshed through
            // onPlaybackStateChanged or explicit updateNotification calls.
            updatePlaybackState(
                    isPlaying ? PlaybackStateCompat.STATE_PLAYING
                            : PlaybackStateCompat.STATE_PAUSED
            );
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Log.e("AudioService", "ExoPlayer error: " + error.getMessage(), error);
            handlePlaybackError();
        }
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName,
                                 int clientUid,
                                 Bundle rootHints) {
        // Every client, whatever its package or uid, gets the same root id "root".
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(String parentId,
                               Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Sends null in place of a list of child items, so no media items are listed under any
        // parent.
        result.sendResult(null);
    }
}
