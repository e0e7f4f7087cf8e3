/*
 * Names the JVM facade class MppTerminalSdkKt and holds one file-private TAG string constant.
 */
@file:JvmName("MppTerminalSdkKt")

package io.moov.sdk.mpp

private const val TAG = "MPP"
