package me.didit.sdk.features.face.webview;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs one of ActiveLivenessWebView's callbacks on the thread it is posted to (the main thread):
 * mode 0 the back press (cancel), mode 1 a message the page sent through the JavaScript bridge.
 */
public final class WebViewTask implements Runnable {
    /**
     * run() behaves the same whatever the mode.
     */
    public final int mode;
    public final Function0<Unit> target;

    public WebViewTask(Function0<Unit> supplier, int i) {
        this.mode = i;
        this.target = supplier;
    }

    @Override
    public final void run() {
        // No null check on target here; a null target throws on the posting thread.
        this.target.invoke();
    }
}
