/*
 * Turns an RGB colour into a diagonal colour matrix that multiplies each channel by a curved
 * version of that channel's value and leaves alpha as it is, and keeps a matching filter.
 * ImageContainer concatenates colorMatrix after its adjustment matrix.
 */
package de.melrivik.hesse.colorwriter.utils

import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.util.Log
import kotlin.math.pow

class StainColor(val color: RGB, val name:String) {


    var colorMatrix: ColorMatrix
    var colorFilter: ColorFilter

    init {
        val stainMatrix = floatArrayOf(
            prepare(color.R).toFloat(), 0f, 0f, 0f, 0f,
            0f, prepare(color.G).toFloat(), 0f, 0f, 0f,
            0f, 0f, prepare(color.B).toFloat(), 0f, 0f,
            0f, 0f, 0f, 1f, 0f)

        Log.d("colorfarbe", "name: $name R: ${prepare(color.R).toFloat()} G:${prepare(color.G).toFloat()} B:${prepare(color.B).toFloat()}")
        colorMatrix = ColorMatrix(stainMatrix)
        colorFilter = ColorMatrixColorFilter(colorMatrix)
    }

    private fun prepare(value: Double):Float {
        // Channel 255 maps to 1.0, while 127.5 maps to 0.5^1.5 ≈ 0.354, so mid-range channels
        // darken more than a linear map would.
        return ((value/255.0).pow(1.5)).toFloat()
    }
}
