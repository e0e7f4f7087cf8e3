/*
 * Five terminal states; the enum itself enforces no order between them.
 */
package io.moov.sdk

enum class TerminalState {
    INIT,
    READY,
    IN_USE,
    ERROR,
    DISPOSED
}
