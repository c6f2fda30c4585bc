/*
 * Checks that EntryActivity loads the packs saved in Prefs, hands them to StickerPackListActivity
 * and finishes, and that the list then shows the saved pack's title. The public static
 * awaitStartedActivity drives the main looper until the entry activity's background load starts
 * the next activity. The test then builds the list activity from that same intent and lays its
 * RecyclerView out by hand so the row titles can be read.
 */
package com.didi.createstickers.packs;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.didi.createstickers.Prefs;
import com.didi.createstickers.R;
import com.didi.createstickers.StickerPack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    /** Runs the main looper until the activity has started another one (the loader is a background task). */
    public static Intent awaitStartedActivity(android.app.Activity activity) throws InterruptedException {
        // Gives up after 500 rounds of a 10 ms sleep, about 5 s in all.
        for (int i = 0; i < 500; i++) {
            // Runs the queued main-looper work, such as the loader's result posted back from its
            // background task.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no activity was started");
    }

    @Test
    public void launchLoadsThePacksAndOpensThePackList() throws Exception {
        // An identifier of 2 plus a "2-name" entry make the loader return a second pack, which the
        // test then expects at index 1 under the name Holiday with 3 stickers.
        Prefs.putInt("identifier", 2);
        Prefs.putString("2-name", "Holiday");
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();

        Intent intent = awaitStartedActivity(entry);
        assertEquals(StickerPackListActivity.class.getName(), intent.getComponent().getClassName());
        // The entry activity closes itself once it has handed over to the list.
        assertTrue(entry.isFinishing());
        ArrayList<StickerPack> packs = intent.getParcelableArrayListExtra("sticker_pack_list");
        assertEquals("Holiday", packs.get(1).name);
        assertEquals(3, packs.get(1).getStickers().size());

        StickerPackListActivity list = Robolectric.buildActivity(StickerPackListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = list.findViewById(R.id.sticker_pack_list);
        // The test measures and lays out the list itself on a 1080×1920 frame, so that the adapter
        // binds rows and there are child views to read.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.sticker_pack_title);
            // Children with no title view are skipped rather than failing the test.
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        // Passing the list of titles as the message shows what was found if Holiday is missing.
        assertTrue(titles.toString(), titles.contains("Holiday"));
    }
}
