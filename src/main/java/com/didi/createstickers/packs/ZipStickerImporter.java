/*
 * Extracts sticker images from a zip stream on a background thread. Each .webp entry is written to
 * a numbered file under a path prefix, and a .tray entry goes to a fixed tray file. Input comes
 * from the stream given to the constructor, not from the Uri arguments. Each written file is
 * reported to the ImportListener as progress, and the final count is reported when the task ends.
 */
package com.didi.createstickers.packs;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipStickerImporter extends AsyncTask<Uri, String, Integer> {
    private ImportListener listener;
    private InputStream inputStream;
    private String outputPrefix;
    ZipStickerImporter(ImportListener listener, InputStream inputStream, String outputPrefix) {
        this.listener = listener;
        this.inputStream = inputStream;
        this.outputPrefix = outputPrefix;
    }
    @Override
    protected Integer doInBackground(Uri... uris) {
        int count = 0;
        try (ZipInputStream zipIs = new ZipInputStream(inputStream)) {
            ZipEntry zEntry = null;
            while ((zEntry = zipIs.getNextEntry()) != null) {

                if (zEntry.getName().endsWith(".webp")) {
                    // Numbering starts at 1, so the first image becomes the prefix followed by
                    // "1.webp" and the second "2.webp". Each entry is copied one byte at a time
                    // until its end.
                    try (FileOutputStream fout = new FileOutputStream(outputPrefix + (++count) + ".webp")) {
                        int streamData = -1;
                        while ((streamData = zipIs.read()) != -1) {
                            fout.write(streamData);
                        }
                        zipIs.closeEntry();
                    }
                    publishProgress(outputPrefix + count + ".webp", String.valueOf(count));
                } else if(zEntry.getName().endsWith(".tray")) {
                    try (FileOutputStream fout = new FileOutputStream(outputPrefix + "tray.tray")) {
                        int streamData = -1;
                        while ((streamData = zipIs.read()) != -1) {
                            fout.write(streamData);
                        }
                        zipIs.closeEntry();
                    }
                    // The tray file reports progress -1, which sets it apart from the numbered
                    // images; entries of any other type are skipped.
                    publishProgress(outputPrefix + "tray.tray", String.valueOf(-1));
                }
            }

        } catch(Exception e) {
            // On any failure the count of images already written is kept, or becomes -1 if none
            // were. onImportFailed runs here on the background thread, and onImportFinished still
            // follows with that count. An archive with no matching entries returns 0 without a
            // failure.
            count = count == 0 ? -1 : count;
            listener.onImportFailed();
        }

        return count;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        listener.onImportFinished(integer);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        listener.onFileExtracted(values[0], Integer.parseInt(values[1]));
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    public interface ImportListener {
        void onImportFinished(int imageCount);
        void onImportFailed();
        void onFileExtracted(String path, int progress);
    }
}
