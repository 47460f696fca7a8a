/*
 * Holds process-wide mutable fields and helpers for dialogs and for files under the app's external
 * Pictures directory. getPictureFileUri turns a subfolder path and name into a FileProvider
 * content Uri, showing an error dialog and returning null when the file is absent. clearFileCache
 * removes the "cache" subfolder through the recursive deleteFile. The dialog helpers build
 * non-cancelable alerts from string resources.
 */
package de.melrivik.hesse.colorwriter.utils

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Environment
import android.support.v4.content.FileProvider
import android.util.Log

import de.melrivik.hesse.colorwriter.R

import java.io.File
import java.io.FileNotFoundException

object Utility {
    var activityIsInitating = false
    /**
     * FileProvider.getUriForFile accepts only an authority that matches a provider declared for
     * the app, so this value must agree with that declaration.
     */
    const val fileprovider = "de.melrivik.hesse.colorwriter.fileprovider"
    var appState: AppState = AppState.Default

    /**
     * Because the dialog is not cancelable, back and outside taps do nothing; only the button
     * closes it, even when positiveAction is null.
     */
    fun infoDialog(context: Context, title: String, msg: String, buttontxt: String, positiveAction: DialogInterface.OnClickListener?){
        AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(buttontxt, positiveAction)
                .setCancelable(false)
                .show()
    }

    fun clearFileCache(context: Context){
        try {
            val cacheFolder: File = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "cache")
            if(cacheFolder.isDirectory){
                deleteFile(cacheFolder)
            }
        } catch (e: Exception){
            Log.e("Utility", e.toString())
        }
    }

    /**
     * Deletes depth-first and stops at the first child that fails, leaving later siblings in
     * place. For a folder with children a and b, a failure on a returns false and b is never
     * visited. A null or missing file also yields false.
     */
    fun deleteFile(file: File?): Boolean {
        try {
            if(file != null && file.exists()) {
                if (file.isDirectory) for (child in file.list())
                    if (!deleteFile(File(file, child))) return false
                return file.delete()
            }
            return false
        } catch(e: Exception){
            Log.d("Utility", e.toString())
            return false
        }
    }

    /**
     * The path is a subfolder under the Pictures directory, and the name is a file inside it.
     */
    fun getPictureFileUri(context: Context, name: String, path: String): Uri?{
        try {
            val pictureFolder: File = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), path)
            val file: File = File(pictureFolder, name)
            if(file.exists()){
                return FileProvider.getUriForFile(
                        context,
                        fileprovider,
                        file
                )
            } else {
                // Thrown on purpose so that a missing file reaches the same catch branch, which
                // shows the dialog and returns null.
                throw FileNotFoundException("file.exists() -> false")
            }
        } catch(e: FileNotFoundException){
            val title = context.getString(R.string.ERROR_TITLE_DEFAULT)
            val txt = context.getString(R.string.STORAGE_PAGE_ERROR_NO_MAIL_ATTACHMENT)
            val btnText = context.getString(R.string.BUTTON_TEXT_TRUE)
            infoDialog(context, title, txt, btnText, null)
            Log.d("FileNotFoundException", e.toString())
            return null
        }
    }

    /**
     * The file's existence is not checked, so the returned File may point to nothing.
     */
    fun getPictureFile(context: Context, name: String, path: String): File?{
        try {
            val pictureFolder: File = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), path)
            return File(pictureFolder, name)
        } catch(e: FileNotFoundException){
            val title = context.getString(R.string.ERROR_TITLE_DEFAULT)
            val txt = context.getString(R.string.STORAGE_PAGE_ERROR_MISSING_FILE)
            val btnText = context.getString(R.string.BUTTON_TEXT_TRUE)
            infoDialog(context, title, txt, btnText, null)
            Log.d("FileNotFoundException", e.toString())
            return null
        }
    }

    /**
     * Returns the builder without showing it, so the caller must call show(). Each button runs its
     * callback, and then the dialog closes.
     */
    fun createAlertDialog(context: Context, title: Int, text: Int, positiveAction: () -> Unit, negativeAction: () -> Unit): AlertDialog.Builder{
        return AlertDialog.Builder(context)
                .setTitle(context.getString(title))
                .setMessage(context.getString(text))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.BUTTON_TEXT_TRUE)){_, _ ->
                    positiveAction()
                }
                .setNegativeButton(context.getString(R.string.cancel)){_, _ ->
                    negativeAction()
                }
                .setIcon(android.R.drawable.ic_dialog_alert)
    }
}
