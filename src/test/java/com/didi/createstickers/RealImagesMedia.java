package com.didi.createstickers;

import android.provider.MediaStore;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own shadow answers MediaStore.Images.Media.getBitmap with a blank 100x100 bitmap;
 * this empty shadow replaces it, so the framework decodes the real image (ImageExportTask reads
 * its inputs that way).
 */
@Implements(MediaStore.Images.Media.class)
public class RealImagesMedia {
}
