/*
 * Acts as the main menu: it opens the intro on first launch, routes taps to storage, intro and a
 * popup of legal pages, and runs the camera capture flow. A capture goes from takePicture through
 * createImageFile to the camera app and back into onActivityResult. createImageFile leaves the
 * output path in ImageContainer.originImagePath, which onActivityResult reads back, scales to
 * screen width into ImageContainer.resizedImage and hands to AdjustmentActivity.
 * Utility.activityIsInitating is shared state that takePicture sets and onActivityResult clears.
 */
package de.melrivik.hesse.colorwriter.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu

import de.melrivik.hesse.colorwriter.R
import de.melrivik.hesse.colorwriter.utils.ActivityRequests
import de.melrivik.hesse.colorwriter.utils.ImageContainer
import de.melrivik.hesse.colorwriter.utils.PreferencesHelper
import de.melrivik.hesse.colorwriter.utils.Utility

import kotlinx.android.synthetic.main.activity_menu.*

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID

class MenuActivity : BaseActivity() {

    val context: MenuActivity = this
    private val logTag: String = "LOG_MENU"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)

        val preferencesHelper = PreferencesHelper(context)
        // The flag is written before the intro opens, so the intro appears on its own only at
        // first launch; after that it is reached through icon_to_intro.
        if(!preferencesHelper.launchedBefore){
            preferencesHelper.launchedBefore = true
            openActivity(IntroPageActivity::class.java, ActivityRequests.OPEN_INTRO)
        }

        setUpOnClickListeners()
    }

    /**
     * Inflates the same settings_menu resource that the popup in setUpOnClickListeners uses.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.settings_menu, menu)
        return true
    }

    private fun setUpOnClickListeners(){
        takePictureButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                takePicture()
            }
        })

        // The storage row and its label both open StorageActivity with the same request code.
        layoutOpenStorage.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                openActivity(StorageActivity::class.java, ActivityRequests.OPEN_STORAGE)
            }
        })

        activity_menu_label_open_storage.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                openActivity(StorageActivity::class.java, ActivityRequests.OPEN_STORAGE)
            }
        })

        icon_to_intro.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                openActivity(IntroPageActivity::class.java, ActivityRequests.OPEN_INTRO);
            }
        })

        icon_to_tos.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The popup is anchored to icon_to_tos and built fresh on each tap; imprint, data
                // protection and terms each open their own activity under the shared OPEN_TOS
                // request code.
                val popup = PopupMenu(context, icon_to_tos)
                val inflater = popup.menuInflater
                inflater.inflate(R.menu.settings_menu, popup.menu)
                popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        when (item.itemId) {
                            R.id.imprint -> {
                                openActivity(ImprintActivity::class.java, ActivityRequests.OPEN_TOS)
                            }
                            R.id.data_protection -> {
                                openActivity(DataProtectionActivity::class.java, ActivityRequests.OPEN_TOS)
                            }
                            R.id.agb -> {
                                openActivity(TOSActivity::class.java, ActivityRequests.OPEN_TOS)
                            }
                        }
                        // Returns false for every item, whether or not it matched.
                        return false
                    }
                })
                popup.show()
            }
        })
    }

    private fun takePicture(){

        // Blocks a second camera start from repeated taps; the flag is cleared in
        // onActivityResult, or below when no camera starts.
        if(Utility.activityIsInitating){
            return
        }

        Utility.activityIsInitating = true;
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // resolveActivity returns null when no app on the device can handle the capture intent,
        // and the flag is then reset at the end.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                Utility.infoDialog(context, getString(R.string.ERROR_TITLE_DEFAULT), getString(R.string.SAVE_PAGE_ERROR_WRITE), getString(R.string.BUTTON_TEXT_TRUE), null)
                Log.e(logTag, ex.toString())
            }

            if (photoFile != null) {
                // The camera app writes to this content URI, built with the Utility.fileprovider
                // authority, instead of to a raw file path.
                val photoURI = FileProvider.getUriForFile(context, Utility.fileprovider, photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, ActivityRequests.IMAGE_CAPTURE)
                return
            }
        }
        // No camera was started, so no result will clear the flag.
        Utility.activityIsInitating = false
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cleared before the request code is checked, so any result resets it.
        Utility.activityIsInitating = false;
        if (requestCode == ActivityRequests.IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            val size = Point()
            windowManager.defaultDisplay.getSize(size)

            try {
                // Reads the file the camera wrote, whose path createImageFile stored.
                // A file the camera left empty decodes to null and counts as unreadable.
                val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, ImageContainer.originImagePath)
                        ?: throw FileNotFoundException(ImageContainer.originImagePath.toString())
                ImageContainer.resizedImage  = ImageContainer.getResizedBitmap(bitmap, size.x, Math.round(bitmap.height * (size.x / bitmap.width.toDouble())).toInt());
                openActivity(AdjustmentActivity::class.java, ActivityRequests.OPEN_ADJUSTMENT);
            } catch (e: FileNotFoundException) {
                Utility.infoDialog(context, getString(R.string.ERROR_TITLE_DEFAULT), getString(R.string.SAVE_PAGE_ERROR_WRITE), getString(R.string.BUTTON_TEXT_TRUE), null)
                Log.e(logTag, e.toString())
            }
        } else if ((requestCode == ActivityRequests.IMAGE_CAPTURE) && (resultCode != Activity.RESULT_CANCELED)) {
            Utility.infoDialog(context, getString(R.string.ERROR_TITLE_DEFAULT), getString(R.string.SAVE_PAGE_ERROR_WRITE), getString(R.string.BUTTON_TEXT_TRUE), null)
        }
    }


    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val imageFileName = UUID.randomUUID().toString()
        // Files go to a cache subfolder of the app's external pictures directory, and mkdirs does
        // nothing when that folder already exists.
        val storageDir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "cache")

        storageDir.mkdirs()
        // The UUID prefix plus createTempFile's own random part keep names unique. The call throws
        // IOException if the file cannot be created, which takePicture catches.
        val image = File.createTempFile(imageFileName /* prefix */, ".jpg" /* suffix */, storageDir        /* directory */)

        ImageContainer.originImagePath = Uri.parse("file://" + image.absolutePath);
        return image
    }
}
