/*
 * Two backend environments, production and staging, each holding a verification base URL and a web
 * base URL fixed at construction.
 */
package me.didit.sdk.core.network;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum SdkEnvironment {
	PRODUCTION("https://api.vendor.example", "https://web.vendor.example"),
	STAGING("https://api.staging.vendor.example", "https://web.staging.vendor.example");

	/**
	 * Built once from values(), so getEntries returns the same object on every call.
	 */
	private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

	private final String verificationBaseUrl;

	private final String webBaseUrl;

	SdkEnvironment(String verificationBaseUrl, String webBaseUrl) {
		this.verificationBaseUrl = verificationBaseUrl;
		this.webBaseUrl = webBaseUrl;
	}

	public final String getVerificationBaseUrl() {
		return this.verificationBaseUrl;
	}

	public final String getWebBaseUrl() {
		return this.webBaseUrl;
	}

	public static EnumEntries getEntries() {
		return entries;
	}
}
