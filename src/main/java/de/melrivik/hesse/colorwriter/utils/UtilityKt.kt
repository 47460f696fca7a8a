@file:JvmName("UtilityKt")

package de.melrivik.hesse.colorwriter.utils

import android.view.View
import android.view.ViewTreeObserver

// Calls the callback only once, on the first global layout pass.
fun View.onLayoutFinished(callback: () -> Unit) {
    // The listener removes itself after the first pass, so later layout passes never reach it.
    var isFirstLayout = true
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (isFirstLayout) {
                callback()
                isFirstLayout = false
                viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        }
    })
}
