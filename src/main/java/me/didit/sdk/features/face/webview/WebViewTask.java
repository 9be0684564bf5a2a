package me.didit.sdk.features.face.webview;

import functions.Supplier;

public final class WebViewTask implements Runnable {
    public final int mode;
    public final Supplier target;

    public WebViewTask(Supplier supplier, int i) {
        this.mode = i;
        this.target = supplier;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ActiveLivenessWebViewKt$ActiveLivenessWebView$1.invokeCallback(this.target);
                return;
            case 1:
                ActiveLivenessWebViewKt$ActiveLivenessWebView$webView$1$1$1.invokeCallback(this.target);
                return;
            default:
                ActiveLivenessWebViewKt$ActiveLivenessWebView$webView$1$1$2.invokeCallback(this.target);
                return;
        }
    }
}
