/*
 * Drives the app one command at a time and mirrors what it produces to standard output. run sends
 * each command or event, then waits through AppRunner.await with print as part of the condition,
 * so scripts and reply results are printed as they arrive rather than at the end. replies, names
 * and shown are parallel lists with one slot per sent command, and print uses shown to print only
 * results added since its last pass. scriptsShown does the same for RecordingWebView.SCRIPTS.
 * LineStart wraps standard output so that line can put its text on a row of its own even after app
 * output left a line open.
 */
package com.talnerio.personalweb;

import android.speech.tts.Voice;

import com.talnerio.cordovatts.Constants;
import com.talnerio.cordovatts.lite.LitePaths;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric and sends it the commands of -Dcommands (a JSON array
 * of argument arrays), printing each reply and each javascript: the app runs in its WebView when
 * it comes. An entry whose first element starts with "@" is a system event instead:
 * ["@button", "play"|"pause"|"next"|"previous"], ["@focus", "loss"|"loss_transient"|"gain"],
 * ["@background"], ["@foreground"], ["@share", TEXT], ["@open", PDF PATH], ["@wait", MS].
 * -Dcdn points the lite model CDN at a base URL (with onnx_files/ and voice_styles/ under it);
 * -Dwait is how long a command's reply is waited for, in ms.
 * mvn -q test -Dtest=StartApp -Dcommands='[["network"],["system#voices"]]'
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Index r in replies, names and shown always refers to the same command. shown counts how many
     * of that command's results have already been printed.
     */
    private final List<AppRunner.Reply> replies = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private final List<Integer> shown = new ArrayList<>();
    /**
     * How many RecordingWebView.SCRIPTS entries have been printed.
     */
    private int scriptsShown = 0;
    private LineStart out;

    @Test
    public void run() throws Exception {
        // With -Dcdn set to a base B, models come from B/onnx_files and voices from
        // B/voice_styles. Without it, the LitePaths bases keep their values.
        String cdn = System.getProperty("cdn", "");
        if (!cdn.isEmpty()) {
            LitePaths.ONNX_CDN_BASE = cdn + "/onnx_files";
            LitePaths.VOICE_CDN_BASE = cdn + "/voice_styles";
        }
        JSONArray commands = new JSONArray(System.getProperty("commands", "[[\"device#ok\"]]"));
        long wait = Long.parseLong(System.getProperty("wait", "5000"));
        // out is kept so line can read the last byte that reached standard output, whoever wrote
        // it.
        System.setOut(new PrintStream(out = new LineStart(System.out), true));

        AppRunner app = AppRunner.start();
        boolean ttsReady = false;
        // Prints whatever start-up produced before the first command.
        print();
        for (int i = 0; i < commands.length(); i++) {
            JSONArray command = commands.getJSONArray(i);
            String name = command.optString(0);
            line("> " + command);
            if (name.startsWith("@")) {
                try {
                    event(app, name, command);
                } catch (Exception e) {
                    line("! " + name + " " + e.getMessage());
                }
                // The condition is never true, so the wait always runs its full 300 ms while print
                // reports what the event caused.
                AppRunner.await(() -> print() && false, 300);
                continue;
            }
            AppRunner.Reply reply = app.send(command);
            replies.add(reply);
            names.add(name);
            shown.add(0);
            // Once a command has made Constants.tts non-null, the engine's readiness is simulated
            // a single time: a 200 ms pause, then one high-quality en-US voice. ttsReady keeps it
            // from being delivered again.
            if (!ttsReady && Constants.tts != null) {
                // The device's engine reports that it is ready, with one voice, a moment later.
                AppRunner.await(() -> false, 200);
                AppRunner.deliverTtsInit(AppRunner.voice("en-us-x-local", Locale.US, Voice.QUALITY_HIGH, false));
                ttsReady = true;
            }
            // print runs before done is tested, so results that came with the final one are
            // printed before moving on. After a timeout, later results are still printed by later
            // print passes, because shown tracks them.
            if (!AppRunner.await(() -> print() && reply.done(), wait)) {
                line("< " + name + " (no reply yet)");
            }
        }
        // A last 500 ms of printing catches output that follows the final command.
        AppRunner.await(() -> print() && false, 500);
    }

    /**
     * Unknown names, and missing or wrongly typed arguments, throw. run catches these and prints
     * them as "! name message" without stopping.
     */
    private static void event(AppRunner app, String name, JSONArray command) throws Exception {
        switch (name) {
            case "@button": AppRunner.press(command.getString(1)); break;
            case "@focus": AppRunner.focus(command.getString(1)); break;
            case "@background": app.background(); break;
            case "@foreground": app.foreground(); break;
            case "@share": app.share(command.getString(1)); break;
            case "@open": app.open(command.getString(1)); break;
            case "@wait": AppRunner.runClock(command.getLong(1)); break;
            default: throw new IllegalArgumentException("unknown event");
        }
    }

    /** Prints one line of the start's own, on a line of its own after what the app printed. */
    private void line(String text) {
        // If the app left a line open, a newline comes first so this text starts a row of its own.
        if (out.last != '\n') System.out.println();
        System.out.println(text);
    }

    /** Remembers the last byte written, to tell whether a line was left open. */
    private static final class LineStart extends FilterOutputStream {
        /**
         * Starts as a newline so the first line call adds no blank row.
         */
        int last = '\n';

        LineStart(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            last = b;
            out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // A zero-length write leaves last as it was.
            if (len > 0) last = b[off + len - 1];
            out.write(b, off, len);
        }
    }

    /** Prints the scripts and replies that came since the last call; true. */
    private boolean print() {
        // n is read once, so scripts added during this pass wait for the next call.
        int n = RecordingWebView.SCRIPTS.size();
        for (; scriptsShown < n; scriptsShown++) line("js " + RecordingWebView.SCRIPTS.get(scriptsShown));
        for (int r = 0; r < replies.size(); r++) {
            AppRunner.Reply reply = replies.get(r);
            // Locked while results are read and shown is updated, so the saved count matches
            // exactly what was printed.
            synchronized (reply) {
                for (int k = shown.get(r); k < reply.results.size(); k++) {
                    line("< " + names.get(r) + " " + AppRunner.Reply.text(reply.results.get(k)));
                }
                shown.set(r, reply.results.size());
            }
        }
        return true;
    }
}
