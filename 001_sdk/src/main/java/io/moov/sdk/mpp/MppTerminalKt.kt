/*
 * Fixes the JVM class name; TAG stays private so same-named constants in sibling package files do
 * not clash.
 */
@file:JvmName("MppTerminalKt")

package io.moov.sdk.mpp

private const val TAG = "MppTerminal"
