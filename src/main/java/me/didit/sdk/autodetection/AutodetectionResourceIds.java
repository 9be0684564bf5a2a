/*
 * Holds no members, and its private constructor blocks instantiation.
 */
package me.didit.sdk.autodetection;

public final class AutodetectionResourceIds {
	private AutodetectionResourceIds() {
	}
}
