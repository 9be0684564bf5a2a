package me.didit.sdk.features.kyb.components

/** 4-tuple matching `Triple<A,B,C>` for one extra slot. */
internal data class Quad<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
