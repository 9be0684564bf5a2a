/*
 * Empty holder class; its private constructor blocks instantiation from other classes.
 */
package me.didit.sdk.nfc;

public final class NfcResources {
    private NfcResources() {}
}
