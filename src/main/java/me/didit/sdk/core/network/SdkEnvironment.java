package me.didit.sdk.core.network;

import enums.EnumEntries;

import enumfactory.EnumEntriesFactory;

public enum SdkEnvironment {
	PRODUCTION("https://api.vendor.example", "https://web.vendor.example"),
	STAGING("https://api.staging.vendor.example", "https://web.staging.vendor.example");

	private static final EnumEntries entries = EnumEntriesFactory.create(values());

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
