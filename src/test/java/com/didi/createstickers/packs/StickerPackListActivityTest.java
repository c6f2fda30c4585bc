/*
 * Robolectric tests for StickerPackListActivity: sending a pack to the messaging app, adding a
 * pack from the menu, the publisher field, the remove-ads purchase, the tutorial steps, the
 * clamped preview count, and animated stickers and rewarded ads driven by remote config. start
 * builds the activity from an intent with two packs, Cats with 8 stickers and Dogs with 3. It can
 * also point the "firebase.dir" system property at a folder holding remote_config.json, and
 * tearDown clears that property after every test. await and row poll the main looper and reach
 * bound rows. State kept in Prefs and BillingClient's static test flag is read by the activity, so
 * the test that sets the flag resets it.
 */
package com.didi.createstickers.packs;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.didi.createstickers.Prefs;
import com.didi.createstickers.R;
import com.didi.createstickers.Sticker;
import com.didi.createstickers.StickerCreatorActivity;
import com.didi.createstickers.StickerPack;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import guide.view.tutorial.showcase.TutorialGuide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StickerPackListActivityTest {

    /**
     * Gives each test a fresh folder for its config file, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The messaging app's whitelist provider: pack "1" is added, any other is not. */
    public static class WhitelistProvider extends ContentProvider {
        /**
         * Returning true reports that the provider started.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"result"});
            cursor.addRow(new Object[]{"1".equals(uri.getQueryParameter("identifier")) ? 1 : 0});
            return cursor;
        }

        /**
         * These and the remaining members return null or 0; only query gives a real answer.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void tearDown() {
        // Without this, a later test that passes no config would still read the folder an earlier
        // test set.
        System.clearProperty("firebase.dir");
    }

    /**
     * Checks the condition before each round, idling the looper and sleeping 10 ms up to 500
     * times, then asserts once more so a timeout fails with "timed out".
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.call());
    }

    /**
     * Fills the pack with the same Sticker object repeated via nCopies; the other constructor
     * strings are fixed.
     */
    private static StickerPack pack(String identifier, String name, int stickers) {
        StickerPack pack = new StickerPack(identifier, name, "me", "tray.png", "", "", "", "", "1", false);
        pack.setStickers(new ArrayList<>(Collections.nCopies(stickers, new Sticker("0.webp", Collections.singletonList("☕")))));
        return pack;
    }

    /**
     * Registers the package in the shadow package manager with the given versionName, so the
     * activity finds the messaging app installed at that version.
     */
    private static void installWhatsApp(String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Starts the pack list with two packs; remoteConfig (JSON) is what the Remote Config folder holds. */
    private StickerPackListActivity start(String remoteConfig) throws Exception {
        // With null the property stays unset, as tearDown left it.
        if (remoteConfig != null) {
            File dir = tmp.newFolder();
            try (FileWriter out = new FileWriter(new File(dir, "remote_config.json"))) {
                out.write(remoteConfig);
            }
            // The activity reads the remote config from the folder named by this property.
            System.setProperty("firebase.dir", dir.getPath());
        }
        ArrayList<StickerPack> packs = new ArrayList<>();
        packs.add(pack("1", "Cats", 8));
        packs.add(pack("2", "Dogs", 3));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StickerPackListActivity.class)
                .putParcelableArrayListExtra("sticker_pack_list", packs);
        StickerPackListActivity activity = Robolectric.buildActivity(StickerPackListActivity.class, intent).setup().get();
        // Runs the work that setup posted to the main looper, so rows are bound before the test
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static PackViewHolder row(StickerPackListActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.sticker_pack_list);
        // Gives null when no holder is bound at that position; the cast expects the adapter's
        // PackViewHolder.
        return (PackViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Depth-first search for a TextView whose text matches exactly; returns the first match in
     * child order, or null.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        // The loop checks instanceof on each pass, so a view that is not a ViewGroup has no
        // children to visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void addButtonSendsThePackAndAnAddedPackIsMarked() throws Exception {
        installWhatsApp("2.20.1");
        // Registers the whitelist provider under the authority the activity queries, so pack "1"
        // counts as added and "2" does not.
        Robolectric.setupContentProvider(WhitelistProvider.class, "com.whatsapp.provider.sticker_whitelist_check");
        StickerPackListActivity activity = start(null);
        // Waits until pack 1 is marked published and its add button is no longer clickable, which
        // is how an added pack shows.
        await(() -> activity.stickerPacks.get(0).isPublished() && !row(activity, 0).addButton.isClickable());

        assertFalse(activity.stickerPacks.get(1).isPublished());
        ImageView add = row(activity, 1).addButton;
        // performClick returns true only because the add button has a click listener.
        assertTrue(add.performClick());
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", sent.intent.getAction());
        assertEquals("2", sent.intent.getStringExtra("sticker_pack_id"));
        assertEquals("Dogs", sent.intent.getStringExtra("sticker_pack_name"));
        assertEquals("com.didi.createstickers.stickercontentprovider", sent.intent.getStringExtra("sticker_pack_authority"));
        // The pack is sent with startActivityForResult under request code 200.
        assertEquals(200, sent.requestCode);
    }

    @Test
    public void addPackFromTheMenuNeedsAName() throws Exception {
        StickerPackListActivity activity = start(null);
        shadowOf(activity).clickMenuItem(R.id.action_add_new_pack);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View confirm = dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button);

        // With an empty name a toast asks for one, and the "identifier" pref keeps the value 1
        // (also the default when it is unset).
        confirm.performClick();
        assertEquals(activity.getString(R.string.pack_name_needed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, (int) Prefs.getInt("identifier", 1));

        ((EditText) dialog.findViewById(R.id.add_new)).setText("Trip");
        // With a name the pack is created; the list holds two packs with Trip second, and
        // "identifier" moves to 2.
        confirm.performClick();
        await(() -> activity.stickerPacks.size() == 2 && "Trip".equals(activity.stickerPacks.get(1).name));
        assertEquals(2, (int) Prefs.getInt("identifier", 1));
    }

    @Test
    public void publisherFieldIsThePacksPublisher() throws Exception {
        StickerPackListActivity activity = start(null);
        EditText publisher = activity.findViewById(R.id.sticker_publisher);
        // The loader takes the publisher from this field; when it is emptied, "@StickerStudio" is
        // used instead.
        publisher.setText("Ada");
        assertEquals("Ada", StickerPackLoader.loadStickerPacks(activity).get(0).publisher);
        publisher.setText("");
        assertEquals("@StickerStudio", StickerPackLoader.loadStickerPacks(activity).get(0).publisher);
    }

    @Test
    public void removeAdsIsUnpaidUnlessTheTestPays() throws Exception {
        StickerPackListActivity activity = start(null);
        // Without the test payment flag the purchase fails with a toast and "SSA" keeps its
        // default of true.
        shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertTrue(Prefs.getBoolean("SSA", true));

        // The flag is static, so finally clears it even if the click throws, which keeps later
        // tests unpaid.
        BillingClient.setPaidForTest("remove_ads", true);
        try {
            shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            BillingClient.setPaidForTest("remove_ads", false);
        }
        assertFalse(Prefs.getBoolean("SSA", true));
        // Builds the menu again on a RoboMenu to check that the remove-ads item is hidden once
        // paid.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_remove_ads).isVisible());
    }

    @Test
    public void tutorialStepMovesToThePackListOnTap() throws Exception {
        StickerPackListActivity activity = start(null);
        View decor = activity.getWindow().getDecorView();
        // The first tutorial step is on screen at start, and the "first_time_packs_list" flag is
        // already false.
        TextView hello = findText(decor, activity.getString(R.string.t_hello_title));
        assertNotNull(hello);
        assertFalse(Prefs.getBoolean("first_time_packs_list", true));

        ((View) hello.getParent().getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(findText(decor, activity.getString(R.string.t_hello_title)));
        // The next step's title sits inside a TutorialGuide, which must be showing.
        TutorialGuide next = (TutorialGuide) findText(decor, activity.getString(R.string.t_manage_title)).getParent().getParent();
        assertTrue(next.isShowing());
    }

    @Test
    public void previewCountIsClampedToOneToFive() throws Exception {
        // The width is set before start so the activity is built at it: 1000dp gives the upper
        // bound of 5 previews, and 40dp the lower bound of 1, while pack 0 has 8 stickers.
        RuntimeEnvironment.setQualifiers("w1000dp");
        LinearLayout previews = row(start(null), 0).imageList;
        assertEquals(5, previews.getChildCount());

        RuntimeEnvironment.setQualifiers("w40dp");
        previews = row(start(null), 0).imageList;
        assertEquals(1, previews.getChildCount());
    }

    @Test
    public void animatedStickersNeedTheMinimumMessagingAppVersion() throws Exception {
        installWhatsApp("2.20.1");
        // The config prefix leaves the messaging-app version open; each case appends its own
        // minimum.
        String config = "{\"allow_animated\": true, \"allow_animated_from_version\": true,"
                + " \"allow_animated_from_version_smb\": 1, \"allow_animated_from_version_whatsapp\": ";
        StickerPackListActivity tooOld = start(config + "\"2.20.2\"}");
        // The minimum of 2.20.2 is above the installed 2.20.1, so the button opens
        // StickerCreatorActivity directly and "AA" stays false.
        tooOld.findViewById(R.id.add_sticker).performClick();
        assertEquals(StickerCreatorActivity.class.getName(), shadowOf(tooOld).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Prefs.getBoolean("AA", false));

        // 2.20.1 is newer than 2.19.244, though its digits run together are fewer
        StickerPackListActivity recent = start(config + "\"2.19.244\"}");
        recent.findViewById(R.id.add_sticker).performClick();
        // Here no activity starts; a dialog holding single_sticker_f1 opens instead, and "AA"
        // becomes true.
        assertNull(shadowOf(recent).getNextStartedActivity());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.single_sticker_f1));
        assertTrue(Prefs.getBoolean("AA", false));
    }

    @Test
    public void rewardedAdLoadsOnlyAfterTheInterval() throws Exception {
        // The interval of 3600000 ms is one hour.
        String config = "{\"allow_animated\": true, \"show_animated_reward_ad\": true, \"time_between_animated_reward_ad\": 3600000}";
        // rewardedAd is private, so it is read by reflection.
        Field rewardedAd = StickerPackListActivity.class.getDeclaredField("rewardedAd");
        rewardedAd.setAccessible(true);

        // "LARA" set 3 000 000 ms back is 50 minutes, under the hour, so no ad is loaded and the
        // field stays null.
        Prefs.putLong("LARA", System.currentTimeMillis() - 3000000);
        assertNull(rewardedAd.get(start(config)));

        // 3 700 000 ms back is about 61.7 minutes, past the hour, so the ad is loaded.
        Prefs.putLong("LARA", System.currentTimeMillis() - 3700000);
        assertNotNull(rewardedAd.get(start(config)));
    }
}
