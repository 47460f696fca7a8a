/*
 * Keeps the image being edited and its colour settings as process-wide singleton state.
 * setColorControls builds a contrast, brightness and saturation matrix, shows it on an ImageView
 * and stores it with its inputs. applyStainColor previews stain matrices on top of that stored
 * matrix, and applyColorMatrix renders the same chain into a new bitmap from activeFilters. After
 * reset, setColorControls has to run again before the stains can be layered on the adjustment. The
 * two resize helpers read no shared state.
 */
package de.melrivik.hesse.colorwriter.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import android.util.Log
import android.widget.ImageView

object ImageContainer {

    private const val logTag = "ImageContainer"

    //standard farben
    var adjustImageColorFilter : ColorFilter? = null

    var resizedImage: Bitmap? = null
    var originImagePath: Uri? = null

    /**
     * Set by setColorControls and used as the first stage by both stain methods; it is null until
     * then and again after reset.
     */
    var adjustImageColorFilterMatrix: ColorMatrix? = null
    /**
     * Stains that applyColorMatrix bakes into the rendered bitmap, in list order.
     */
    var activeFilters = listOf<StainColor>()
    /**
     * Last inputs given to setColorControls, kept so they can be read back; reset sets all three
     * to zero.
     */
    var colorControlBrightness: Float = 0.0F
    var colorControlContrast: Float = 0.0F
    var colorControlSaturation: Float = 0.0F

    /**
     * Clears the image and all settings, but adjustImageColorFilter keeps its value.
     */
    fun reset(): Unit {
        resizedImage = null
        originImagePath = null

        //standard farben
        //TODO colorfilter initialisieren
        adjustImageColorFilterMatrix = null
        activeFilters = listOf()

        colorControlBrightness = 0.0F
        colorControlContrast = 0.0F
        colorControlSaturation = 0.0F
    }

    fun setColorControls(imageView: ImageView, brightness: Float, contrast: Float, saturation: Float): Unit{
        // The contrast factor scales each channel, and the offset keeps mid-grey fixed: with
        // contrast 2 and brightness 0 the offset is -127.5, so 127.5 stays 127.5 while 200 becomes
        // 272.5 and is clipped to 255.
        val cmB = floatArrayOf(
            contrast, 0f, 0f, 0f,
            0.5f * (1 - contrast) * 255.0f + brightness,
            0f, contrast, 0f, 0f,
            0.5f * (1 - contrast) * 255.0f + brightness,
            0f, 0f, contrast, 0f,
            0.5f * (1 - contrast) * 255.0f + brightness,
            0f, 0f, 0f, 1f, 0f)
        var colorMatrixBasic = ColorMatrix(cmB)

        val cmS = ColorMatrix()
        cmS.setSaturation(saturation)
        // postConcat applies the saturation after contrast and brightness; saturation 1 leaves
        // colours unchanged and 0 gives greyscale.
        colorMatrixBasic.postConcat(cmS)
        val cf = ColorMatrixColorFilter(colorMatrixBasic)
        imageView.setColorFilter(cf)

        adjustImageColorFilterMatrix = colorMatrixBasic

        colorControlBrightness = brightness
        colorControlSaturation = saturation
        colorControlContrast = contrast
    }

    fun applyStainColor(imageView: ImageView, stainColors: List<StainColor>): Unit{
        // With no stains the view shows adjustImageColorFilter instead of the stored matrix.
        if(stainColors.isEmpty()){
            try {
                imageView.setColorFilter(adjustImageColorFilter)
            }catch (e: NullPointerException){
                imageView.setColorFilter(null)
                Log.e(logTag, e.toString())
            }
        }else{
            try{
                val colorMatrix = ColorMatrix()
                // A fresh identity matrix is used so that the stored adjustment runs first and
                // each stain follows in list order, while the stored matrix itself is left
                // unchanged.
                colorMatrix.postConcat(adjustImageColorFilterMatrix)
                for(stainColor in stainColors){
                    colorMatrix.postConcat(stainColor.colorMatrix)
                }
                imageView.setColorFilter(ColorMatrixColorFilter(colorMatrix))
            }catch (e: NullPointerException){
                Log.e(logTag,e.toString())
            }
        }
    }

    fun applyColorMatrix(drawable: Bitmap): Bitmap{
        // The output has the source's size and config; if no adjustment matrix is stored, nothing
        // is drawn onto it.
        val bitmap = Bitmap.createBitmap(drawable.width, drawable.height, drawable.config)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        // The stains go onto a copy, so the stored adjustment matrix stays as set.
        adjustImageColorFilterMatrix?.let { ColorMatrix(it) }?.let { adjustMatrix ->
            for(stainColor in this.activeFilters){
                adjustMatrix.postConcat(stainColor.colorMatrix)
            }
            paint.colorFilter = ColorMatrixColorFilter(adjustMatrix)
            canvas.drawBitmap(drawable, 0F, 0F, paint)
        }

        return bitmap
    }

    fun getResizedBitmap(bm: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        val width = bm.width
        val height = bm.height
        // Each axis is scaled separately, so the aspect ratio can change: 400x200 to 100x100 gives
        // scales of 0.25 and 0.5.
        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = newHeight.toFloat() / height
        // CREATE A MATRIX FOR THE MANIPULATION
        val matrix = Matrix()
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight)

        // "RECREATE" THE NEW BITMAP
        val resizedBitmap = Bitmap.createBitmap(
            bm, 0, 0, width, height, matrix, false
        )
        return resizedBitmap
    }

    fun getScaledBitmap(bm: Bitmap, newWidth: Int): Bitmap {
        val width = bm.width
        val height = bm.height
        // One factor is used for both axes, so the aspect ratio is kept: 400x200 with newWidth 100
        // gives a scale of 0.25 and a 100x50 result.
        val scale = newWidth.toFloat() / width
        val matrix = Matrix()
        // RESIZE THE BIT MAP
        matrix.postScale(scale, scale)

        // "RECREATE" THE NEW BITMAP
        val resizedBitmap = Bitmap.createBitmap(
            bm, 0, 0, width, height, matrix, false
        )
        return resizedBitmap
    }

}
