package de.melrivik.hesse.colorwriter

import android.provider.MediaStore
import org.robolectric.annotation.Implements

/**
 * Robolectric's own shadow answers MediaStore.Images.Media.getBitmap with a 100x100 stand-in;
 * this empty shadow takes its place, so Android's real code reads the photo file (robolectric.properties).
 */
@Implements(MediaStore.Images.Media::class)
class RealMediaStore
