package ja.burhanrashid52.photoeditor;

import android.graphics.Bitmap;

/**
 * Result of DidiPhotoEditor.saveBitmap.
 */
public interface OnSaveBitmap {

    /**
     * The edited image is ready.
     */
    void onBitmapReady(Bitmap saveBitmap);

    void onFailure(Exception e);
}
