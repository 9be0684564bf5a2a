package me.didit.sdk.core.nfc;

import compose.ComposerHandle;

import lambdas.EventHandler;
import lambdas.Supplier;

public interface NfcStepRenderer {

    void Render(
		int width, int height,
		Supplier content,
		EventHandler onEvent, ComposerHandle key, int i);
}
