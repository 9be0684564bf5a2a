package me.didit.sdk.sdk_flutter;

import k7.o_2;

import kotlin.jvm.functions.Function1;

import me.didit.sdk.VerificationResult;

public final class VerificationResultHandler implements Function1 {
    public final int kind;
    public final o_2 resultCallback;
    public final SdkFlutterPlugin plugin;

    public VerificationResultHandler(o_2 resultCallback, SdkFlutterPlugin plugin, int i) {
        this.kind = i;
        this.resultCallback = resultCallback;
        this.plugin = plugin;
    }

    @Override
    public final Object invoke(Object obj) {
        int kindValue = this.kind;
        VerificationResult result = (VerificationResult) obj;
        switch (kindValue) {
            case 0:
                return SdkFlutterPlugin$handleStartVerification$1.onResult(this.resultCallback, this.plugin, result);
            default:
                return SdkFlutterPlugin$handleStartVerificationWithWorkflow$1.onResult(this.resultCallback, this.plugin, result);
        }
    }
}
