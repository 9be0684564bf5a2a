/*
 * Adapts a Kotlin callback taking a VerificationResult into a Flutter MethodChannel reply: invoke
 * passes the result and the stored Result callback to SdkFlutterPlugin.answer, then returns Unit.
 */
package me.didit.sdk.sdk_flutter;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import me.didit.sdk.VerificationResult;

public final class VerificationResultHandler implements Function1<VerificationResult, Unit> {
    /**
     * Selects a branch in invoke; every value, 0 or any other, ends in the same answer call.
     */
    public final int kind;
    public final MethodChannel.Result resultCallback;
    public final SdkFlutterPlugin plugin;

    public VerificationResultHandler(MethodChannel.Result resultCallback, SdkFlutterPlugin plugin, int i) {
        this.kind = i;
        this.resultCallback = resultCallback;
        this.plugin = plugin;
    }

    @Override
    public final Unit invoke(VerificationResult obj) {
        int kindValue = this.kind;
        VerificationResult result = (VerificationResult) obj;
        switch (kindValue) {
            case 0:
                this.plugin.answer(this.resultCallback, result);
                // Unit.INSTANCE is the value Kotlin expects from a function typed to return Unit.
                return Unit.INSTANCE;
            default:
                this.plugin.answer(this.resultCallback, result);
                return Unit.INSTANCE;
        }
    }
}
