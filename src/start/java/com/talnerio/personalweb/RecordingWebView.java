/*
 * Records, in order, every javascript: URL loaded into any WebView, while still passing each load
 * to Robolectric's shadow.
 */
package com.talnerio.personalweb;

import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView keeps only the last URL it loaded: this keeps every javascript: URL that
 * the app runs in its WebView, in order.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    /**
     * Shared by every WebView and never cleared here. Copy-on-write lets test threads iterate it
     * while the main thread adds.
     */
    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        // Other URLs reach only the base shadow.
        if (url.startsWith("javascript:")) {
            SCRIPTS.add(url);
        }
    }
}
