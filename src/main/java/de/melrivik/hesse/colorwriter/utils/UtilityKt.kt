@file:JvmName("UtilityKt")

package de.melrivik.hesse.colorwriter.utils

import android.view.View
import android.view.ViewTreeObserver

// Calls the callback only once, on the first global layout pass.
fun View.onLayoutFinished(callback: () -> Unit) {
    // The listener stays attached; this flag alone stops later layout passes from repeating the
    // callback.
    var isFirstLayout = true
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (isFirstLayout) {
                callback()
                isFirstLayout = false
            }
        }
    })
}
