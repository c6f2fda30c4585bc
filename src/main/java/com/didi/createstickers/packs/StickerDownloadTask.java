/*
 * Sends a local file through a remote web service with OkHttp on a background thread, saves the
 * final result to cacheFile, and reports that file or null to a listener. Every URL, form field
 * name, header, HTTP method and response marker comes from the data string, split on '♥' and read
 * by index. uploadFile posts the file and extracts a name and type. submitFile submits them and
 * reads a duration from the response. While that duration exceeds maxDuration, reduceLength and
 * then reduceQuality repeat requests, and downloadResult fetches the final result. All calls are
 * synchronous, so the whole chain runs inside doInBackground.
 */
package com.didi.createstickers.packs;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class StickerDownloadTask extends AsyncTask<Void, Void, File> {

    private File cacheFile;
    private File sourceFile;
    /**
     * Indices up to 33 are read, so parts needs at least 34 entries. With fewer, the
     * ArrayIndexOutOfBoundsException only surfaces as a null result.
     */
    private String[] parts;
    private int maxDuration;
    private OnDownloadListener listener;

    public interface OnDownloadListener {
        void onDownloaded(File file);
    }

    /**
     * The split happens here, outside doInBackground, so a null data string throws
     * NullPointerException from the constructor.
     */
    public StickerDownloadTask(File cacheFile, File file, String data, int maxDuration, OnDownloadListener listener) {
        this.parts = data.split("♥");
        this.listener = listener;
        this.cacheFile = cacheFile;
        this.sourceFile = file;
        this.maxDuration = maxDuration;
    }

    /**
     * Posts the name, the type and the pair parts[13]=parts[14] to parts[3] + "/" + url +
     * parts[15]. The next URL is cut from 4 characters after parts[16] to 2 before parts[17].
     */
    private File submitFile(OkHttpClient client, String url, String ftype) throws IOException {
        MultipartBody upload_data = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(parts[11], url)
                .addFormDataPart(parts[12], ftype)
                .addFormDataPart(parts[13], parts[14])
                .build();
        Request req = new Request.Builder()
                .url(parts[3] + "/" + url + parts[15])
                .method(parts[4], upload_data)
                .addHeader(parts[5], parts[6])
                .build();
        ResponseBody response = client.newCall(req).execute().body();
        String responseString = response.string();
        String responseUrl = responseString.substring(responseString.indexOf(parts[16]) + 4, responseString.indexOf(parts[17]) - 2);
        String duration = null;
        double time;
        // The duration starts 19 characters after parts[18] and ends at parts[19], parts[20] or
        // parts[21], tried in that order. The second form is divided by 1000 (2500 becomes 2.5)
        // and the third multiplied by 1000 (3 becomes 3000). If all three fail, the runtime
        // exception passes the IOException catch in uploadFile and becomes null in doInBackground.
        try {
            duration = responseString.substring(responseString.indexOf(parts[18]) + 19, responseString.indexOf(parts[19]));
            time = Double.parseDouble(duration);
        } catch (Exception e) {
            try {
                duration = responseString.substring(responseString.indexOf(parts[18]) + 19, responseString.indexOf(parts[20]));
                time = Double.parseDouble(duration) / 1000;
            } catch (Exception e1) {
                duration = responseString.substring(responseString.indexOf(parts[18]) + 19, responseString.indexOf(parts[21]));
                time = Double.parseDouble(duration) * 1000;
            }
        }
        // A duration within maxDuration skips shortening and downloads the submitted result
        // directly.
        if (time > maxDuration) {
            responseUrl = reduceLength(client, responseUrl, time);
        }
        return downloadResult(client, responseUrl);
    }

    /**
     * Fetches parts[30] + url with method parts[23] and no body. An IOException gives null, and
     * saveStream returns null on its own failures.
     */
    private File downloadResult(OkHttpClient client, String url) {
        Request req = new Request.Builder()
                .url(parts[30] + url)
                .method(parts[23], null)
                .build();
        // Closing the body here also closes the stream that saveStream reads, which does not close
        // it itself.
        try (ResponseBody response = client.newCall(req).execute().body()) {
            return saveStream(response.byteStream());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Unlike reduceLength, every pass resubmits the same source url and only lowers quality. The
     * cast binds to durationResult before the integer division, so 25.7 with maxDuration 10 gives
     * 25 / 10 * 2 = 4, and quality goes from 100 to 96.
     */
    private String reduceQuality(OkHttpClient client, String url, Double time, int startQuality) throws IOException {
        String responseUrl = url;
        int quality = startQuality;
        String ftype, duration;
        double durationResult;
        while (time > maxDuration) {
            Request req = new Request.Builder()
                    .url(parts[31] + url)
                    .method(parts[23], null)
                    .addHeader(parts[5], parts[6])
                    .build();
            ResponseBody response = client.newCall(req).execute().body();
            String responseString = response.string();
            // The type is taken from the text 10 characters past parts[25], between 7 characters
            // after parts[7] and 2 before parts[10] followed by "=".
            ftype = responseString.substring(responseString.indexOf(parts[25]) + 10);
            ftype = ftype.substring(ftype.indexOf(parts[7]) + 7, ftype.indexOf(parts[10] + "=") - 2);
            MultipartBody upload_data = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(parts[11], url)
                    .addFormDataPart(parts[12], ftype)
                    .addFormDataPart(parts[32], parts[14])
                    .addFormDataPart(parts[33], String.valueOf(quality))
                    .build();
            req = new Request.Builder()
                    .url(parts[31] + url + parts[15])
                    .method(parts[4], upload_data)
                    .addHeader(parts[5], parts[6])
                    .build();
            response = client.newCall(req).execute().body();
            responseString = response.string();
            responseUrl = responseString.substring(responseString.indexOf(parts[16]) + 4, responseString.indexOf(parts[17]) - 2);
            try {
                duration = responseString.substring(responseString.indexOf(parts[18]) + 19, responseString.indexOf(parts[19]));
                durationResult = Double.parseDouble(duration);
            } catch (Exception e) {
                try {
                    duration = responseString.substring(responseString.indexOf(parts[18]) + 19, responseString.indexOf(parts[20]));
                    durationResult = Double.parseDouble(duration) / 1000;
                } catch (Exception e1) {
                    duration = responseString.substring(responseString.indexOf(parts[18]) + 19, responseString.indexOf(parts[21]));
                    durationResult = Double.parseDouble(duration) * 1000;
                }
            }
            quality -= (int) durationResult / maxDuration * 2;
            time = durationResult;
        }
        return responseUrl;
    }

    private String reduceLength(OkHttpClient client, String url, Double time) throws IOException {
        String responseUrl = url;
        // Repeats until the reported duration is within maxDuration, each pass shortening the
        // previous result. If none of the three duration forms parse, or a pass leaves the
        // duration exactly unchanged, it switches to reduceQuality starting at 100.
        while (time > maxDuration) {
            // Each pass reads parts[22] + url, searches only from parts[24] onward for the type,
            // then posts parts[26]=parts[14] and parts[27]=parts[28] to parts[29] + url +
            // parts[15].
            Request req = new Request.Builder()
                    .url(parts[22] + url)
                    .method(parts[23], null)
                    .addHeader(parts[5], parts[6])
                    .build();
            ResponseBody response = client.newCall(req).execute().body();
            String responseString = response.string();
            responseString = responseString.substring(responseString.indexOf(parts[24]));
            String ftype = responseString.substring(responseString.indexOf(parts[25]) + 10);
            ftype = ftype.substring(ftype.indexOf(parts[7]) + 7, ftype.indexOf(parts[10] + "=") - 2);
            MultipartBody upload_data = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(parts[11], url)
                    .addFormDataPart(parts[12], ftype)
                    .addFormDataPart(parts[26], parts[14])
                    .addFormDataPart(parts[27], parts[28])
                    .build();
            req = new Request.Builder()
                    .url(parts[29] + url + parts[15])
                    .method(parts[4], upload_data)
                    .addHeader(parts[5], parts[6])
                    .build();
            response = client.newCall(req).execute().body();
            responseString = response.string();
            responseUrl = responseString.substring(responseString.indexOf(parts[16]) + 4, responseString.indexOf(parts[17]) - 2);
            double newTime;
            try {
                String duration = responseString.substring(responseString.indexOf(parts[18]) + 19, responseString.indexOf(parts[19]));
                newTime = Double.parseDouble(duration);
            } catch (Exception e) {
                try {
                    String duration = responseString.substring(responseString.indexOf(parts[18]) + 19, responseString.indexOf(parts[20]));
                    newTime = Double.parseDouble(duration) / 1000;
                } catch (Exception e1) {
                    try {
                        String duration = responseString.substring(responseString.indexOf(parts[18]) + 19, responseString.indexOf(parts[21]));
                        newTime = Double.parseDouble(duration) * 1000;
                    } catch (Exception e2) {
                        // Both fallbacks pass the url this pass started from, not the responseUrl
                        // just parsed.
                        return reduceQuality(client, url, time, 100);
                    }
                }
            }
            // no progress from shortening, fall back to lowering quality
            if (time.equals(newTime))
                return reduceQuality(client, url, newTime, 100);
            time = newTime;
            url = responseUrl;
        }
        return responseUrl;
    }

    /**
     * Replaces cacheFile and copies the stream into it in 1024-byte chunks until read returns -1.
     * The file is returned only if createNewFile reported creating it, so a failed delete of an
     * old file yields null even though the bytes were written.
     */
    private File saveStream(InputStream is) {
        try {
            if (cacheFile.exists())
                cacheFile.delete();
            boolean res = cacheFile.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(cacheFile, false);
            try {
                int read;
                byte[] bytes = new byte[1024];
                while ((read = is.read(bytes)) > 0) {
                    outputStream.write(bytes, 0, read);
                }
            } finally {
                outputStream.flush();
                outputStream.close();
            }
            if (res) {
                return cacheFile;
            } else {
                return null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null file returns null without any network call. Only IOException is caught here; if a
     * marker is missing, indexOf returns -1 and the substring throws
     * StringIndexOutOfBoundsException, which doInBackground turns into null.
     */
    private File uploadFile(File file) {
        if (file == null) {
            return null;
        }
        OkHttpClient client = new OkHttpClient().newBuilder().build();
        // The file goes under field parts[0] with media type parts[1], and parts[2] is sent as a
        // literal two-quote string.
        MultipartBody upload_data = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(parts[0], file.getAbsolutePath(), RequestBody.create(file, MediaType.parse(parts[1])))
                .addFormDataPart(parts[2], "\"\"")
                .build();
        Request req = new Request.Builder()
                .url(parts[3])
                .method(parts[4], upload_data)
                .addHeader(parts[5], parts[6])
                .build();
        ResponseBody response;
        try {
            response = client.newCall(req).execute().body();
            String responseString = response.string();
            // The url lies between parts[9] and 2 characters before parts[10]. The type is taken
            // between the last parts[7] plus 7 and 2 characters before the last parts[10] followed
            // by "=".
            String urlString = responseString.substring(responseString.indexOf(parts[7]), responseString.indexOf(parts[8]));
            String url = urlString.substring(urlString.indexOf(parts[9]), urlString.indexOf(parts[10]) - 2);
            String ftype = urlString.substring(urlString.lastIndexOf(parts[7]) + 7, urlString.lastIndexOf(parts[10] + "=") - 2);
            return submitFile(client, url, ftype);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected File doInBackground(Void... params) {
        try {
            return uploadFile(sourceFile);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        // Runs on the main thread, and the listener gets null for every failure path above.
        listener.onDownloaded(file);
    }
}
