/*
 * Renders the app's first list screen without a device. It resolves the launcher intent, builds
 * that entry activity, follows the activity it starts and makes that one visible. It then idles
 * long enough for Fresco's preview loads and fade-in to finish, lays the window out at the
 * configured screen size, prints each row's pack title and draws the window twice into a bitmap
 * saved as a PNG.
 */
package com.didi.createstickers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.didi.createstickers.packs.EntryActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user opens it from the launcher, prints the pack titles and writes a PNG of
 * the screen. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        App app = (App) org.robolectric.RuntimeEnvironment.getApplication();
        // The entry class is read from the launcher intent and loaded by name, so it follows the
        // manifest instead of being named here.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity entry = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // The entry screen hands off to another activity; the helper returns the intent it
        // started, which is then built and shown.
        Intent next = EntryActivityTest.awaitStartedActivity(entry);
        Activity list = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible().get();
        for (int i = 0; i < 100; i++) { // lets Fresco's loads of the previews arrive and fade in
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // With w411dp-h731dp at xxhdpi, which is 3x density, the screen is 1233 by 2193 pixels.
        int width = list.getResources().getDisplayMetrics().widthPixels;
        int height = list.getResources().getDisplayMetrics().heightPixels;
        View screen = list.getWindow().getDecorView();
        // Measuring and laying out the decor view at exactly the screen size gives the list its
        // rows and sizes before titles are read and before drawing.
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        RecyclerView rows = list.findViewById(R.id.sticker_pack_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.sticker_pack_title);
            // Rows without a title view are skipped, so only pack rows are printed.
            if (title != null) {
                System.out.println("pack: " + title.getText());
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap)); // the first draw starts the images' fade-in
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // After a further second of simulated time the fade-in is expected to be done, so this
        // second draw is the one saved.
        screen.draw(new Canvas(bitmap));
        // The screenshot system property picks the output path; without it the file goes to
        // target/screenshot.png, resolved to an absolute path for the printed line.
        File png = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }
}
