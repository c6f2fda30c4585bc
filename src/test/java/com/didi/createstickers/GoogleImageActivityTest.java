/*
 * Drives the image-search screen against a loopback HTTP server that stands in for image hosts.
 * setUp encodes one orange PNG, serves it at /img.png and returns 404 for every other path, then
 * creates the activity. tapResult feeds the WebView client a search-result link whose imgurl
 * points at that server. idleUntil then pumps the main looper until the loading dialog's views
 * show the expected outcome. The tests cover an empty query, the query URL, the script that hides
 * the page's bars, blocked navigation, the returned WebP file and the error shown for a missing
 * image.
 */
package com.didi.createstickers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleImageActivityTest {

    /**
     * Started fresh in setUp and stopped in tearDown, so each test gets its own port.
     */
    private HttpServer server;
    private GoogleImageActivity activity;

    /** A loopback image host: /img.png is an orange PNG, anything else is missing. */
    @Before
    public void setUp() throws Exception {
        // Encoded once at 64x48 and kept in memory; each request for /img.png writes out the same
        // bytes.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFF8000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which tapResult later reads back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/img.png");
            // A length of -1 tells HttpServer there is no body, so a 404 sends headers only; a 200
            // declares the exact PNG size.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) png.writeTo(out);
            }
        });
        server.start();
        // setup() runs the activity through create, start and resume, so its WebView and dialog
        // views exist before any test step.
        activity = Robolectric.buildActivity(GoogleImageActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once without waiting for exchanges to finish.
        server.stop(0);
    }

    /**
     * Builds a result link in the same shape as the search page's, with the loopback image URL
     * percent-encoded into imgurl. The client must return true, meaning it takes over the
     * navigation instead of letting the WebView load it.
     */
    private void tapResult(String path) {
        WebView web = activity.findViewById(R.id.searchWebView);
        String image = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://www.google.com/imgres?imgurl=" + Uri.encode(image) + "&imgrefurl=x"));
    }

    /**
     * Runs up to 1000 rounds. Each round advances the main looper by 100 ms of simulated time,
     * then sleeps 10 ms of real time so background downloads can progress. The limit is about 10 s
     * of real time, after which the final assert fails with "timed out".
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Reads a text view inside the activity's loadingDialog, which exists from the moment the
     * first result is tapped.
     */
    private String dialogText(int id) {
        return ((TextView) activity.loadingDialog.findViewById(id)).getText().toString();
    }

    @Test
    public void searchesAndReturnsThePickedImageAsWebp() throws Exception {
        ViewGroup searchBar = activity.findViewById(R.id.searchBar);
        // The bar's second child starts the search; with the box still empty, it only shows the
        // enter_search_query toast.
        searchBar.getChildAt(1).performClick();
        assertEquals(activity.getString(R.string.enter_search_query), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.searchBox)).setText("red car");
        searchBar.getChildAt(1).performClick();
        WebView web = activity.findViewById(R.id.searchWebView);
        // The space in "red car" reaches the URL as %20.
        assertEquals("https://www.google.com/search?tbm=isch&q=red%20car", shadowOf(web).getLastLoadedUrl());
        // the results page hides its bars with a script that runs before JavaScript is turned off
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("getElementById('topbar').hidden = true"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // Calling the evaluate callback stands for the script finishing; only after that is
        // JavaScript expected to be off.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertFalse(web.getSettings().getJavaScriptEnabled());
        assertTrue("leaving the image search is cancelled",
                shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/"));

        tapResult("/img.png");
        // The confirm button's label turns to use_image once the download has finished and the
        // image can be used.
        idleUntil(() -> dialogText(R.id.confirm_button).equals(activity.getString(R.string.use_image)));
        activity.loadingDialog.findViewById(R.id.confirm_button).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // A WebP file begins with "RIFF", four size bytes, then "WEBP", so twelve bytes cover both
        // markers while skipping the size.
        byte[] head = new byte[12];
        try (InputStream in = new FileInputStream(result.getData().getPath())) {
            assertEquals(12, in.read(head));
        }
        assertEquals("RIFF", new String(head, 0, 4, "US-ASCII"));
        assertEquals("WEBP", new String(head, 8, 4, "US-ASCII"));
        Bitmap used = BitmapFactory.decodeFile(result.getData().getPath());
        int center = used.getPixel(used.getWidth() / 2, used.getHeight() / 2);
        // The centre must stay close to the orange source, red 0xFF and green 0x80, within 8 per
        // channel to allow for lossy encoding.
        assertEquals(0xFF, Color.red(center), 8);
        assertEquals(0x80, Color.green(center), 8);
    }

    @Test
    public void aSecondFailedLoadShowsTheError() throws Exception {
        // The server answers this path with 404, so the load fails and the dialog turns into the
        // error state.
        tapResult("/missing.png");
        idleUntil(() -> dialogText(R.id.title_text).equals(activity.getString(R.string.error_title)));
        assertEquals(activity.getString(R.string.cant_use_this_image), dialogText(R.id.content_text));
    }
}
