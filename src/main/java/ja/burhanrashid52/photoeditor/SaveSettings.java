package ja.burhanrashid52.photoeditor;

import android.graphics.Bitmap;

/**
 * How DidiPhotoEditor writes the edited image.
 */
public class SaveSettings {

    private final Bitmap.CompressFormat compressFormat;
    private final int compressQuality;
    private final boolean clearViewsEnabled;
    private final boolean cropToContent;

    public SaveSettings(Bitmap.CompressFormat compressFormat, int compressQuality, boolean clearViewsEnabled, boolean cropToContent) {
        this.compressFormat = compressFormat;
        this.compressQuality = compressQuality;
        this.clearViewsEnabled = clearViewsEnabled;
        this.cropToContent = cropToContent;
    }

    /**
     * @return the compress format
     */
    Bitmap.CompressFormat getCompressFormat() {
        return compressFormat;
    }

    /**
     * @return the compress quality, 0 to 100
     */
    int getCompressQuality() {
        return compressQuality;
    }

    /**
     * @return true when the added views and the undo history are cleared after saving
     */
    boolean isClearViewsEnabled() {
        return clearViewsEnabled;
    }

    /**
     * @return true when the image is cropped to its non-transparent content
     */
    boolean isCropToContent() {
        return cropToContent;
    }
}
