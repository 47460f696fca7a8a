/*
 * Holds distinct integer codes from one to ten, so each result returned to an activity can be
 * matched to its request.
 */
package de.melrivik.hesse.colorwriter.utils

object ActivityRequests {
    const val IMAGE_CAPTURE = 1
    const val OPEN_MENU = 2
    const val OPEN_TOS = 3
    const val OPEN_STORAGE = 4
    const val OPEN_ADJUSTMENT = 5
    const val OPEN_APPLY_FILTER = 6
    const val OPEN_SUCCESS = 7
    const val OPEN_SAVE_IMAGE = 8
    const val OPEN_INTRO = 9
    const val SEND_MAIL = 10
}
