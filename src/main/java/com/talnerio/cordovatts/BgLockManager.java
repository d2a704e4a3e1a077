/*
 * Keeps the Cordova backgroundMode plugin on while the app is in the background and the JS bridge
 * is still in use. It turns the plugin off after two minutes without bridge activity, or as soon
 * as the app returns to the foreground. Lifecycle hooks call onAppBackground and onAppForeground,
 * and bridge traffic calls onBridgeActivity. All state is static, and the idle check runs on a
 * main-thread handler where each new schedule replaces the old runnable. Enabling and disabling
 * run script through MainActivity and do nothing when no activity is set.
 */
package com.talnerio.cordovatts;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

public class BgLockManager {

    /** 默认 2 分钟无桥接活动则取消保活 */
    private static final long IDLE_TIMEOUT_MS = 2 * 60 * 1000L;

    /**
     * Bound to the main looper, so every idle check runs on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** 当前是否在后台（Activity 没有在前台） */
    private static boolean isInBackground = false;

    /** 最近一次 JS/桥接活动时间（elapsedRealtime，毫秒） */
    private static long lastActiveElapsed = 0L;

    /** 空闲检测 Runnable */
    private static Runnable idleRunnable = null;

    /** Activity 进入后台时调用 */
    public static void onAppBackground() {
        // Does not enable background mode itself; that happens on the next bridge activity.
        isInBackground = true;
        log("[BG] app -> background");
        // 一旦进后台，开始空闲检测
        scheduleIdleCheck();
    }

    /** Activity 回到前台时调用：关闭保活 */
    public static void onAppForeground() {
        isInBackground = false;
        log("[BG] app -> foreground");
        cancelIdleCheck();
        // Sent every time the app comes to the foreground, whether or not background mode was
        // enabled.
        disableBackgroundModeJS();
    }

    /**
     * 桥接活动回调
     * 只要有桥接通信，就刷新 lastActiveElapsed；
     * 如果当前在后台，就保证 backgroundMode 还开着，并重新安排空闲检测。
     */
    public static void onBridgeActivity() {
        lastActiveElapsed = SystemClock.elapsedRealtime();
        log("[BG] onBridgeActivity, lastActive=" + lastActiveElapsed);

        if (isInBackground) {
            // Each bridge call in the background enables the plugin again and restarts the full
            // two-minute window.
            enableBackgroundModeJS();
            scheduleIdleCheck();
        }
    }

    /** 安排空闲检测（只在后台有效） */
    private static void scheduleIdleCheck() {
        // 先取消之前的
        cancelIdleCheck();

        // Zero means no bridge activity has been recorded in this process; elapsedRealtime counts
        // milliseconds since boot, so a recorded time is not zero.
        if (lastActiveElapsed == 0L) {
            // 没有任何活动记录，就不检测
            return;
        }

        idleRunnable = () -> {
            if (!isInBackground) {
                // 已经回到前台，不需要保活
                log("[BG] idleCheck: now foreground, abort");
                cancelIdleCheck();
                return;
            }

            long now = SystemClock.elapsedRealtime();
            // The gap is measured from the latest activity. For example, with idle 120000 ms the
            // timeout is reached; with idle 90000 ms the check is posted again in 30000 ms.
            long idle = now - lastActiveElapsed;
            log("[BG] idleCheck: idle=" + idle + "ms");

            if (idle >= IDLE_TIMEOUT_MS) {
                log("[BG] idle >= TIMEOUT, disable backgroundMode");
                disableBackgroundModeJS();
                // The runnable has already run, so this call only clears the field.
                cancelIdleCheck();
            } else {
                // 没到时限：再排一次，注意时间差
                long remain = IDLE_TIMEOUT_MS - idle;
                log("[BG] idleCheck: not yet, reschedule in " + remain + "ms");
                // Reposts the same runnable held in idleRunnable, so cancelIdleCheck can still
                // remove it.
                handler.postDelayed(idleRunnable, remain);
            }
        };

        handler.postDelayed(idleRunnable, IDLE_TIMEOUT_MS);
        log("[BG] schedule idleCheck in " + IDLE_TIMEOUT_MS + "ms");
    }

    private static void cancelIdleCheck() {
        if (idleRunnable != null) {
            handler.removeCallbacks(idleRunnable);
            idleRunnable = null;
            log("[BG] cancel idleCheck");
        }
    }

    /** 打开 cordova.backgroundMode */
    private static void enableBackgroundModeJS() {
        if (Constants.mainActivity == null) return;

        Constants.mainActivity.runOnUiThread(() -> {
            log("[BG] JS → enable backgroundMode");
            Constants.mainActivity.runJSWithoutHeartbeat(
                    "javascript:if(window.cordova && cordova.plugins && cordova.plugins.backgroundMode){"
                            + "cordova.plugins.backgroundMode.enable();"
                            + "}"
            );
        });
    }

    /** 关闭 cordova.backgroundMode */
    private static void disableBackgroundModeJS() {
        if (Constants.mainActivity == null) return;

        Constants.mainActivity.runOnUiThread(() -> {
            log("[BG] JS → disable backgroundMode");
            Constants.mainActivity.runJSWithoutHeartbeat(
                    "javascript:if(window.cordova && cordova.plugins && cordova.plugins.backgroundMode){"
                            + "cordova.plugins.backgroundMode.disable();"
                            + "}"
            );
        });
    }

    /** 简单 NR-BG 日志 */
    private static void log(String msg) {
        Log.i("NR-BG", msg);
    }
}
