/*
 * Has no members, and the private constructor prevents creating instances elsewhere.
 */
package me.didit.sdk.sdk_flutter;

public final class SdkFlutterResources {
    private SdkFlutterResources() {}
}
