/*
 * Named states of the activity lifecycle, including a focus change after a user-leave hint.
 */
package de.melrivik.hesse.colorwriter.utils

enum class AppState {
    Default,
    OnUserLeaveHint,
    OnPause,
    OnWindowFocusChangedAfterOnUserLeaveHint
}
