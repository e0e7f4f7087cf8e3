/*
 * Sets the JVM facade class name to MppSessionKt and declares a file-private TAG string.
 */
@file:JvmName("MppSessionKt")

package io.moov.sdk.mpp

private const val TAG = "MoovSDK"
