/*
 * Lets the user search web images in an embedded WebView and pick one to return as a local file.
 * startSearch builds an image-search URL and hides the WebView behind a progress bar.
 * SearchWebViewClient reveals the page when it finishes, strips page chrome, and turns a click on
 * a result into onImageSelected. That call opens a progress dialog and loads the chosen URL with
 * Glide, retrying once. On success the same dialog becomes a preview whose confirm button writes
 * the image to a fixed cache file and finishes with that file's URI. The showingResults flag ties
 * back handling, page callbacks and search together.
 */
package com.didi.createstickers;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.didi.createstickers.utils.AdHelper;

import ja.burhanrashid52.photoeditor.EditImageActivity;

import java.io.File;
import java.io.FileOutputStream;

public class GoogleImageActivity extends AppCompatActivity {
    private WebView searchWebView;
    SweetAlertDialog loadingDialog;
    private ProgressBar progressBar;
    private EditText searchBox;
    /**
     * showingResults is true from a started search until back is pressed, and gates both the
     * result reveal and back handling; retried limits image loading to one extra attempt per
     * selection.
     */
    private boolean showingResults =false, retried;
    private AdHelper adHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_google_image);
        searchWebView = findViewById(R.id.searchWebView);
        searchBox = findViewById(R.id.searchBox);
        searchWebView.setWebViewClient(new SearchWebViewClient());
        setTitle(getString(R.string.search_images_online));
        progressBar = findViewById(R.id.pb);
        // Removes any image saved on an earlier visit so a leftover file is not mistaken for a new
        // pick.
        new File(getCachedImagePath()).delete();
        final AdView adView = findViewById(R.id.adView);
        adHelper = new AdHelper(GoogleImageActivity.this);
        // Ads load only while the SSA preference is true, which it is by default; otherwise the
        // banner is hidden but keeps its layout space because INVISIBLE is used.
        if (Prefs.getBoolean("SSA", true)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adHelper.loadAd("ca-app-pub-0000000000000000/0000000000", false);
        } else {
            adView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // While results are shown, back only hides the WebView and returns to the search form
        // instead of leaving the activity.
        if (showingResults){
            searchWebView.setVisibility(View.GONE);
            showingResults = false;
        } else
            super.onBackPressed();
    }

    /**
     * An empty query only shows a toast. Otherwise the query is URL-encoded into an image-search
     * address, e.g. cat hat becomes q=cat%20hat, and the transparent-background filter is appended
     * when its box is checked.
     */
    public void startSearch(View view){
        if (searchBox.getText().toString().length() > 0){
            showingResults = true;
            String url = "https://www.google.com/search?tbm=isch&q=" + Uri.encode(searchBox.getText().toString());
            if (((CheckBox) findViewById(R.id.transparentBGOnly)).isChecked()){
                url = url + "&tbs=ic%3Atrans";
            }
            searchWebView.loadUrl(url);
            // The WebView stays hidden behind the progress bar until onPageFinished reveals it.
            searchWebView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            hideKeyboard();
            adHelper.showAd();
        } else {
            Toast.makeText(this, R.string.enter_search_query, Toast.LENGTH_SHORT).show();
        }
    }

    public final class SearchWebViewClient extends WebViewClient {

        SearchWebViewClient() {}

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            searchWebView.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            // The cleanup script runs only while a search is active, so a page finishing after
            // back was pressed is not altered.
            if (showingResults){
                hideWebPageElements();
                searchWebView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only a failed host lookup, such as having no network, is reported to the user; other
            // load errors pass silently.
            if (WebViewClient.ERROR_HOST_LOOKUP == errorCode) {
                Toast.makeText(GoogleImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A click on a result opens an imgres link whose imgurl parameter holds the full image
            // address; that address goes to onImageSelected and the WebView does not navigate. Any
            // other link is blocked unless it stays on a google.com address containing isch, so
            // the user stays within image search.
            if (url.startsWith("https://www.google.com/imgres?imgurl=")){
                // Handle click event
                String str = Uri.parse(url).getQueryParameter("imgurl");
                onImageSelected(str);
                return true;
            } else {
                if (!url.contains("google.com") || !url.contains("isch")){
                    return true;
                }
                return false;
            }
        }
    }

    private void hideWebPageElements(){
        try {
            // JavaScript is enabled only for this one script and is turned off again once it has
            // run.
            searchWebView.getSettings().setJavaScriptEnabled(true);
            searchWebView.evaluateJavascript(
                    "document.getElementById('topbar').hidden = true;" +
                    "document.getElementById('query_box_top_form').hidden = true;" +
                    "document.getElementById('bottom_search_area').hidden = true;" +
                    "document.getElementById('safesearch').hidden = true;" +
                    "document.getElementById('user_info').hidden = true;" +
                    "document.getElementById('footer_links').hidden = true;" +
                    "document.getElementById('safesearch').hidden = true;" +
                    "document.getElementById('footer_privacy').hidden = true;" +
                    "", value -> searchWebView.getSettings().setJavaScriptEnabled(false));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Resets the retry flag so each selection gets its own single retry.
     */
    public void onImageSelected(final String str){
        showLoadingDialog();
        retried = false;
        loadImage(str);
    }

    public void loadImage(final String str){
        // Loading into the result ImageView drives the request; the listener receives the decoded
        // Drawable for the preview.
        Glide.with(this)
                .load(str)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // The first failure schedules one more attempt after 1,000 ms; a second
                        // failure turns the loading dialog into an error alert. Returning false
                        // lets Glide carry on with its normal failure handling for the target.
                        if (!retried){
                            new Handler().postDelayed(() -> loadImage(str), 1_000);
                            retried = true;
                        } else {
                            // switch the dialog to the error alert type
                            loadingDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                            loadingDialog.setTitleText(getString(R.string.error_title));
                            loadingDialog.setContentText(getString(R.string.cant_use_this_image));
                            loadingDialog.setConfirmText(getString(R.string.ok));
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        showImagePreview(resource);
                        return false;
                    }
                })
                .into((ImageView) findViewById(R.id.result));
    }

    /**
     * Reuses the open loading dialog rather than opening a new one, swapping its spinner for the
     * loaded image with use and cancel buttons.
     */
    private void showImagePreview(Drawable image){
        // switch the dialog to the normal alert type
        loadingDialog.changeAlertType(SweetAlertDialog.NORMAL_TYPE);
        loadingDialog.setTitleText("");
        loadingDialog.setCustomImage(image);
        loadingDialog.setConfirmButton(getString(R.string.use_image), sweetAlertDialog -> {
            sweetAlertDialog.dismissWithAnimation();
            try {
                Bitmap bitmap;
                // A GIF is saved as its first frame only; any other Drawable is expected to be a
                // BitmapDrawable, and a different type ends in the catch block's toast.
                if (image instanceof GifDrawable){
                    bitmap = ((GifDrawable) image).getFirstFrame();
                } else {
                    bitmap = ((BitmapDrawable) image).getBitmap();
                }

                // The fixed cache path means each pick overwrites the previous file, so the caller
                // gets one current image.
                File file = new File(getCachedImagePath());

                if (file.exists())
                    file.delete();
                file.createNewFile();
                try (FileOutputStream out = new FileOutputStream(file, false)) {
                    // Written as WebP at quality 100, with the stream closed by try-with-resources
                    // before the file is returned.
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.WEBP, 100, out);
                    out.flush();
                }
                Intent intent = new Intent(GoogleImageActivity.this, EditImageActivity.class);
                intent.setData(Uri.fromFile(file));
                // The result carries only the file URI in the intent data, then the activity
                // finishes.
                setResult(RESULT_OK, intent);
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "google_image_pick");
                params.putBoolean("isTransparentBGOnly", ((CheckBox) findViewById(R.id.transparentBGOnly)).isChecked());
                params.putString("user_id", Prefs.getString("USER_ID", "none"));
                FirebaseAnalytics.getInstance(GoogleImageActivity.this).logEvent("google_image_pick", params);
                finish();
            } catch (Exception e) {
                // Any failure while converting or writing leaves the activity open with a toast;
                // the message and current page URL go to the crash log, and errors from logging
                // itself are swallowed.
                Toast.makeText(GoogleImageActivity.this, getString(R.string.cant_use_this_image), Toast.LENGTH_SHORT).show();
                try {
                    Crashlytics.log(e.getMessage() + " " + searchWebView.getUrl());
                } catch (Exception ignored) {
                }
            }
        });
        loadingDialog.setCancelButton(getString(R.string.cancel), SweetAlertDialog::dismissWithAnimation);
        loadingDialog.setCancelable(true);
    }

    /**
     * Creates a fresh progress dialog each time; loadImage and showImagePreview later change this
     * same instance in place.
     */
    protected void showLoadingDialog(){
        try {
            loadingDialog = new SweetAlertDialog(GoogleImageActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            loadingDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            loadingDialog.setTitleText(getString(R.string.loading));
            loadingDialog.show();
        } catch (Exception ignored){}
    }

    /**
     * Always the same file under the app cache directory, named googleimage.webp, shared by
     * onCreate's cleanup and the save in showImagePreview.
     */
    public String getCachedImagePath(){
        return getCacheDir() + File.separator +  "googleimage" + "." + "webp";
    }

    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }
}
