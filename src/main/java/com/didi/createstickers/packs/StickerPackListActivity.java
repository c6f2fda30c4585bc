/*
 * Shows the list of sticker packs, lets the user add packs and start single or animated sticker
 * creation, and gates the animated path and ads behind cached preferences and Firebase Remote
 * Config. Packs arrive in the launching intent and are bound through setStickerPacks. A
 * PackLoadTask then marks each pack as published or not in the background and refreshes the
 * adapter, and the same task reruns on every resume. fetchRemoteConfig seeds the animated and
 * reward-ad fields from Prefs, then overwrites them when a fetch succeeds; those fields decide
 * whether the type dialog appears, whether a rewarded ad must be watched before the animated
 * creator opens, and whether ads load at all. A first-run tutorial walks through screen targets in
 * a fixed order, one guide per step.
 */
package com.didi.createstickers.packs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.didi.createstickers.App;
import com.didi.createstickers.BaseActivity;
import com.didi.createstickers.Prefs;
import com.didi.createstickers.R;
import com.didi.createstickers.StickerAnimatedCreatorActivity;
import com.didi.createstickers.StickerCreatorActivity;
import com.didi.createstickers.StickerPack;
import com.didi.createstickers.WhatsAppPackages;
import com.didi.createstickers.utils.BillingManager;
import com.didi.createstickers.utils.ImageUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import guide.view.tutorial.showcase.TutorialGuide;

public class StickerPackListActivity extends BaseActivity implements PackCreationTask.PackLoadListener {

    /**
     * Current pack list; replaced by setStickerPacks and handed to each PackLoadTask.
     */
    ArrayList<StickerPack> stickerPacks;
    /**
     * Latest background publish check. Each start overwrites this field, so onPause can cancel
     * only the most recent task.
     */
    PackLoadTask loadTask;
    public PackCreationTask packCreationTask;
    private RecyclerView packList;
    private StickerPackListAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Tapping a pack's add control sends an external enable-sticker-pack intent carrying this
     * app's content provider authority. Request code 200 is the one onActivityResult checks, and a
     * device with no handler gets a toast instead of a crash.
     */
    private StickerPackListAdapter.PackClickListener packClickListener = pack -> {
        final Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", pack.identifier);
        intent.putExtra("sticker_pack_authority", "com.didi.createstickers.stickercontentprovider");
        intent.putExtra("sticker_pack_name", pack.name);
        try {
            startActivityForResult(intent, 200);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
        }
    };
    private TutorialGuide guide;
    private TutorialGuide.Builder guideBuilder;
    /**
     * Set when back closes the tutorial, so the guide listener stops advancing to the next step.
     */
    private boolean guideDismissed = false;
    /**
     * Sticker type dialog currently open, kept so singleSticker and the animated path can dismiss
     * it.
     */
    private SweetAlertDialog dialog;
    private FirebaseRemoteConfig remoteConfig;
    private RewardedAd rewardedAd;
    /**
     * These defaults hold until fetchRemoteConfig replaces them, first from Prefs and then from
     * the remote values.
     */
    private boolean animatedAllowed = false;
    private long maxAnimatedFrames = 100;
    private long maxAnimatedSize = 300;
    /**
     * Minimum gap after an earned reward before another rewarded ad is loaded: 4 × 60 × 60 × 1000
     * = 14,400,000 ms, or four hours.
     */
    private long adRewardIntervalMs = 4 * 60 * 60 * 1000;
    private boolean showRewardAd = true;
    private AdLoader adLoader;
    private boolean showNativeAd = true;
    /**
     * Every native ad returned by the loader is appended here, across all loads; only the first
     * one is ever shown.
     */
    private List<UnifiedNativeAd> nativeAds = new ArrayList<>();

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_pack_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        packList = findViewById(R.id.sticker_pack_list);
        SimpleDraweeView add_sticker = findViewById(R.id.add_sticker);
        add_sticker.setImageResource(R.drawable.add_sticker_gif);
        // The controller loads the same drawable by resource URI with autoplay on, so the
        // animation runs.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(ImageUtils.getResourceUri(this, R.drawable.add_sticker_gif))
                .setAutoPlayAnimations(true)
                .build();
        add_sticker.setController(controller);
        add_sticker.setOnClickListener(v -> showStickerTypeDialog());
        // Packs come from the launching intent; setStickerPacks binds them and starts the first
        // publish check.
        stickerPacks = getIntent().getParcelableArrayListExtra("sticker_pack_list");
        setStickerPacks(stickerPacks);
        // The tutorial runs once. The flag is cleared right after the first showing, whether or
        // not the user finishes it.
        if (Prefs.getBoolean("first_time_packs_list", true)) {
            showTutorial(true);
            Prefs.putBoolean("first_time_packs_list", false);
        }
        ((EditText) findViewById(R.id.sticker_publisher)).setText(Prefs.getString("stickers-publisher", ""));
        ((EditText) findViewById(R.id.sticker_publisher)).addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text stores null instead of an empty string. On the next create the field
                // is refilled from the stored value, with "" as the default.
                if (!s.toString().isEmpty()) {
                    Prefs.putString("stickers-publisher", s.toString());
                } else {
                    Prefs.putString("stickers-publisher", null);
                }
            }
        });
        fetchRemoteConfig();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        // With the SSA preference false the remove-ads item is hidden. The same preference also
        // blocks rewarded and native ad loading below.
        if (!Prefs.getBoolean("SSA", true)) {
            menu.findItem(R.id.action_remove_ads).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem itm) {
        switch (itm.getItemId()) {
            case R.id.action_rate_five_stars:
                // The market: URI needs a store app to handle it; without one, the web URL opens
                // instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.didi.createstickers")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.didi.createstickers")));
                }
                return true;
            case R.id.action_add_new_pack:
                showAddPackDialog();
                return true;
            case R.id.action_show_tutorial:
                showTutorial(false);
                return true;
            case R.id.action_contact:
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("plain/text");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
                i.putExtra(Intent.EXTRA_SUBJECT,"Contact developer");
                i.putExtra(Intent.EXTRA_TEXT , "Hey there...");
                startActivity(Intent.createChooser(i, "Send mail..."));
                return true;
            case R.id.action_about:
                AlertDialog about = new AlertDialog.Builder(this).create();
                about.setTitle(getString(R.string.about_title));
                about.setMessage(getString(R.string.about_message));
                about.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", (dialog, which) -> dialog.dismiss());
                about.show();
                return true;
            case R.id.action_remove_ads:
                (new BillingManager(this)).purchaseRemoveAds();
                return true;
            default:
                return super.onOptionsItemSelected(itm);
        }
    }

    private void showAddPackDialog() {
        final EditText input = new EditText(this);
        input.setHint(R.string.pack_name);
        input.setId(R.id.add_new);

        SweetAlertDialog addPackDialog = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
        addPackDialog.setTitleText(getString(R.string.add_new_pack));
        addPackDialog.setConfirmText(getString(R.string.ok));
        addPackDialog.setCustomView(input);
        addPackDialog.setConfirmClickListener(sweetAlertDialog -> {
            String name = input.getText().toString();
            if (name.length() > 0) {
                // The pack id counter defaults to 1 and is bumped before use. The first added pack
                // therefore gets id 2, and its name is stored under the key "2-name".
                int identifier = Prefs.getInt("identifier", 1);
                identifier++;
                Prefs.putInt("identifier", identifier);
                Prefs.putString(identifier + "-name", name);

                sweetAlertDialog.dismissWithAnimation();
                // This activity implements PackCreationTask.PackLoadListener, whose onPacksLoaded
                // rebinds the list.
                packCreationTask = new PackCreationTask(this, this, null);
                packCreationTask.execute();
            } else {
                Toast.makeText(StickerPackListActivity.this, getString(R.string.pack_name_needed), Toast.LENGTH_SHORT).show();
            }
        });
        addPackDialog.show();
    }

    private void showStickerTypeDialog() {
        // With animated stickers off there is no choice to make, so the single creator opens
        // directly; singleSticker tolerates a null dialog on this path.
        if (!animatedAllowed) {
            singleSticker(null);
            return;
        }
        try {
            @SuppressLint("InflateParams") View dialogView = getLayoutInflater().inflate(R.layout.choose_type_dialog_layout, null);

            SweetAlertDialog typeDialog = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
            typeDialog.setTitleText(R.string.t_choose_sticker_type);
            typeDialog.setCustomView(dialogView);

            typeDialog.hideConfirmButton();
            // Stored so the option handlers can dismiss it.
            dialog = typeDialog;
            dialogView.findViewById(R.id.single_sticker_f1).setOnClickListener(this::singleSticker);
            dialogView.findViewById(R.id.simple_animated_sticker_f1).setOnClickListener(this::animatedSticker);

            // A loaded reward ad is marked with a video icon on the animated option
            if (showRewardAd && rewardedAd != null && rewardedAd.isLoaded()) {
                TextView ATV = dialogView.findViewById(R.id.animated_text);
                ATV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.video_icon_white, 0);
            } else {
                TextView ATV = dialogView.findViewById(R.id.animated_text);
                ATV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pick_multi, 0, 0, 0);
            }

            dialog.show();
        } catch (Exception e) {
            Toast.makeText(StickerPackListActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    public void animatedSticker(View v) {
        // From Android M on, reading storage needs a runtime grant. Request code 5 routes the
        // answer to onRequestPermissionsResult, and the type dialog stays open meanwhile.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 5);
                return;
            }
        }
        dialog.dismissWithAnimation();
        launchAnimatedCreator();
    }

    private void launchAnimatedCreator() {
        // When a rewarded ad is ready, the creator opens only after the reward is earned.
        // Otherwise it opens at once with the current frame and size limits.
        if (rewardedAd != null && rewardedAd.isLoaded() && showRewardAd) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdClosed() {
                    // Ad closed.
                    if (rewardedAd == null) {
                        launchAnimatedCreator();
                    } else {
                        rewardedAd = null;
                        loadRewardedAd();
                        SweetAlertDialog animatedErrorDialog = new SweetAlertDialog(StickerPackListActivity.this, SweetAlertDialog.ERROR_TYPE);
                        animatedErrorDialog.setTitleText(getString(R.string.t_animated_sticker_title));
                        animatedErrorDialog.setContentText(getString(R.string.watch_video_create_animated));
                        animatedErrorDialog.setConfirmButton(getString(R.string.ok), SweetAlertDialog::dismissWithAnimation);
                        animatedErrorDialog.show();
                    }
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem reward) {
                    // User earned reward.
                    rewardedAd = null;
                    // The stored reward time restarts the adRewardIntervalMs wait that
                    // loadRewardedAd checks.
                    Prefs.putLong("LARA", System.currentTimeMillis());
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    // Ad failed to display
                    rewardedAd = null;
                    launchAnimatedCreator();
                }
            };
            rewardedAd.show(StickerPackListActivity.this, adCallback);
        } else {
            dialog.dismissWithAnimation();
            Intent intent = new Intent(StickerPackListActivity.this, StickerAnimatedCreatorActivity.class);
            // Both limits are longs, so the receiving side has to read them as long extras.
            intent.putExtra("max_frames", maxAnimatedFrames);
            intent.putExtra("max_size", maxAnimatedSize);
            startActivity(intent);
        }
    }

    public void singleSticker(View v) {
        if (dialog != null) {
            dialog.dismissWithAnimation();
        }
        startActivity(new Intent(StickerPackListActivity.this, StickerCreatorActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume rechecks which packs are published, since the enable intent leaves this
        // screen and later returns here.
        loadTask = new PackLoadTask(this);
        loadTask.execute(stickerPacks);
        // Loads only when loadRewardedAd's conditions hold; an ad already held is kept.
        loadRewardedAd();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // cancel(true) interrupts the background check. A cancelled AsyncTask skips onPostExecute,
        // so the adapter is not notified after pause.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200) {
            // Only a cancelled result that carries data is inspected; its validation_error string
            // is logged, and nothing else changes.
            if (resultCode == RESULT_CANCELED && data != null) {
                final String validationError = data.getStringExtra("validation_error");
                if (validationError != null) {
                    Log.e("StickerPackList", "Validation failed:" + validationError);
                }
            }
        }
    }

    /**
     * Runs on every global layout pass. It measures only the first visible row and does nothing
     * when that holder is not a PackViewHolder.
     */
    private void updatePreviewCount() {
        int previewSize = getResources().getDimensionPixelSize(R.dimen.sticker_pack_list_item_preview_image_size);
        int first = layoutManager.findFirstVisibleItemPosition();
        RecyclerView.ViewHolder firstVisibleItem = packList.findViewHolderForAdapterPosition(first);
        if (firstVisibleItem instanceof PackViewHolder) {
            // Thumbnails per row are the measured row width divided by the thumbnail size, clamped
            // to 1..5. A 1000 px row with 180 px thumbnails gives 5; a 100 px row gives 0, which
            // is raised to 1.
            int baseNumber = ((PackViewHolder) firstVisibleItem).imageList.getMeasuredWidth() / previewSize;
            int curPreviewCount = Math.min(5, Math.max(baseNumber, 1));
            adapter.setPreviewCount(curPreviewCount);
        }
    }

    private void clearFirstTimeFlags(boolean firstLaunch, long startTime) {
        long endTime = SystemClock.uptimeMillis();
        long elapsedMilliSeconds = endTime - startTime;
        long elapsedSeconds = elapsedMilliSeconds / 1000;
        // Finishing the first-run tutorial in under 4 whole seconds turns off the other screens'
        // first-time tutorials as well. 3,999 ms gives 3 and clears them; 4,000 ms gives 4 and
        // keeps them.
        if (firstLaunch && elapsedSeconds < 4) {
            Prefs.putBoolean("first_time_single", false);
            Prefs.putBoolean("first_time_pack_details", false);
            Prefs.putBoolean("first_time_animated", false);
            Prefs.putBoolean("first_time_erase", false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes a showing tutorial; guideDismissed tells the guide listener to end the
        // chain instead of opening the next step.
        if (guide != null && guide.isShowing()) {
            guideDismissed = true;
            guide.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPacksLoaded(ArrayList<StickerPack> packs) {
        // Rebinding also restarts the publish check and the native ad load.
        setStickerPacks(packs);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 5 is the storage request made by animatedSticker.
        if (requestCode == 5) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchAnimatedCreator();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    SweetAlertDialog animationAlert = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
                    animationAlert.setTitleText(R.string.external_storage_permission);
                    animationAlert.setContentText(getString(R.string.animated_permission_text));
                    animationAlert.setConfirmText(getString(R.string.ok));
                    animationAlert.setConfirmClickListener(sDialog -> requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 5));
                    animationAlert.setCancelText(getString(R.string.cancel));
                    animationAlert.show();
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.animated_permission_text), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * Each call creates a new adapter and layout manager and registers one more layout listener
     * for updatePreviewCount. It also starts a publish check and a native ad load.
     */
    private void setStickerPacks(ArrayList<StickerPack> packs) {
        stickerPacks = packs;
        adapter = new StickerPackListAdapter(stickerPacks, packClickListener);
        packList.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        packList.setLayoutManager(layoutManager);
        packList.getViewTreeObserver()
                .addOnGlobalLayoutListener(this::updatePreviewCount);
        loadTask = new PackLoadTask(this);
        loadTask.execute(stickerPacks);
        loadNativeAd();
    }

    private void loadRewardedAd() {
        // Loads only when all of these hold: no ad is held, reward ads and animated stickers are
        // on, the SSA preference is true, and more than adRewardIntervalMs has passed since LARA.
        // With LARA unset (0), the gap equals the current time, so it passes under the default
        // four-hour interval.
        if (rewardedAd == null && showRewardAd && animatedAllowed && Prefs.getBoolean("SSA", true) && System.currentTimeMillis() - Prefs.getLong("LARA", 0) > adRewardIntervalMs) {
            RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                // Both callbacks are empty; readiness is checked later through isLoaded.
                @Override
                public void onRewardedAdLoaded() {
                    // Ad successfully loaded.
                }

                @Override
                public void onRewardedAdFailedToLoad(int errorCode) {
                    // Ad failed to load.
                }
            };
            rewardedAd = new RewardedAd(this, "REWARDED_AD_UNIT_ID");
            rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        }
    }

    /**
     * Holds the activity weakly, so a running check does not keep a closed activity in memory;
     * both steps return early once it is gone.
     */
    static class PackLoadTask extends AsyncTask<List<StickerPack>, Void, List<StickerPack>> {

        private final WeakReference<StickerPackListActivity> activityRef;

        PackLoadTask(StickerPackListActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @SafeVarargs
        @Override
        protected final List<StickerPack> doInBackground(List<StickerPack>... params) {
            // Only the first argument is read. Each StickerPack object is updated in place before
            // the adapter is notified.
            List<StickerPack> packs = params[0];
            StickerPackListActivity activity = activityRef.get();
            if (activity == null) {
                return packs;
            }
            for (StickerPack pack : packs) {
                pack.setPublished(WhatsAppPackages.isPackPublished(activity, pack.identifier));
            }
            return packs;
        }

        @Override
        protected void onPostExecute(List<StickerPack> stickerPacks) {
            StickerPackListActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Runs on the main thread, where touching the adapter is allowed.
            activity.adapter.notifyDataSetChanged();
        }
    }

    /**
     * A version name as one number, its first four segments four digits each, so that "2.20.1"
     * ranks above "2.19.244". Only digits count: missing segments and "" give 0.
     */
    static long versionNumber(String name) {
        // Each of the four slots shifts the total left by four decimal digits. "2.20.1" steps
        // through 2, 20020, 200200001, then 2002000010000, while "2.19.244" ends at 2001902440000,
        // which is smaller.
        String[] segments = name.split("\\.");
        long number = 0;
        for (int i = 0; i < 4; i++) {
            // Non-digits are stripped per segment, so "1.2b" reads as 1 and 2.
            String digits = i < segments.length ? segments[i].replaceAll("\\D", "") : "";
            number = number * 10000 + (digits.isEmpty() ? 0 : Long.parseLong(digits));
        }
        return number;
    }

    private void fetchRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Cached values from the last successful fetch apply at once. The remote fetch below may
        // be slow or fail, and on failure these values stay.
        animatedAllowed = Prefs.getBoolean("AA", false);
        maxAnimatedFrames = Prefs.getLong("AAMF", 100);
        maxAnimatedSize = Prefs.getLong("AAMS", 300);
        showRewardAd = Prefs.getBoolean("SARA", true);
        FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
        // Remote values are refetched at most once an hour; within that window, fetchAndActivate
        // serves the cached copy.
        settingsBuilder.setMinimumFetchIntervalInSeconds(3600);
        remoteConfig.setConfigSettingsAsync(settingsBuilder.build());
        // Passing the activity scopes the listener to it, so the listener is removed when the
        // activity stops.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                animatedAllowed = remoteConfig.getBoolean("allow_animated");
                boolean animatedFromVersion = remoteConfig.getBoolean("allow_animated_from_version");
                maxAnimatedFrames = remoteConfig.getLong("max_animated_frames");
                maxAnimatedSize = remoteConfig.getLong("max_animated_size");
                long cycle = remoteConfig.getLong("cyclic_ads_number_divider");
                App.setAdInterval(cycle);
                showRewardAd = remoteConfig.getBoolean("show_animated_reward_ad");
                // Read in milliseconds, replacing the four-hour default. This value is not written
                // to Prefs.
                adRewardIntervalMs = remoteConfig.getLong("time_between_animated_reward_ad");
                showNativeAd = remoteConfig.getBoolean("show_pack_list_native_ad");

                if (animatedAllowed) {
                    // With version gating on, animated stays allowed if either installed app meets
                    // its own minimum.
                    if (animatedFromVersion) {
                        // Installed version names as versionNumber gives them; 0 when the app is
                        // not installed
                        long whatsappVersion = Long.MAX_VALUE, smbVersion = Long.MAX_VALUE;
                        try {
                            String version = getPackageManager().getPackageInfo(WhatsAppPackages.WHATSAPP_PACKAGE, 0).versionName;
                            // If reading the name fails, the value stays at Long.MAX_VALUE and
                            // passes any minimum.
                            whatsappVersion = versionNumber(version);
                        } catch (PackageManager.NameNotFoundException ignored) {
                            whatsappVersion = 0;
                        } catch (Exception ignored) {
                        }
                        try {
                            String version = getPackageManager().getPackageInfo(WhatsAppPackages.SMB_PACKAGE, 0).versionName;
                            smbVersion = versionNumber(version);
                        } catch (PackageManager.NameNotFoundException ignored) {
                            smbVersion = 0;
                        } catch (Exception ignored) {
                        }
                        // The minimums are version names too, such as "2.20.1"
                        long minWhatsAppVersion = versionNumber(remoteConfig.getString("allow_animated_from_version_whatsapp"));
                        long minSmbVersion = versionNumber(remoteConfig.getString("allow_animated_from_version_smb"));

                        // Disabled only when both apps fall short. An app that is not installed
                        // gives 0, which falls short of any positive minimum.
                        if (whatsappVersion < minWhatsAppVersion && smbVersion < minSmbVersion) {
                            animatedAllowed = false;
                            // Returning here skips the other Prefs writes and the ad load.
                            Prefs.putBoolean("AA", false);
                            return;
                        }
                    }
                    // Only these four values are cached for the next launch; adRewardIntervalMs
                    // and showNativeAd are not.
                    Prefs.putBoolean("AA", true);
                    Prefs.putLong("AAMF", maxAnimatedFrames);
                    Prefs.putLong("AAMS", maxAnimatedSize);
                    Prefs.putBoolean("SARA", showRewardAd);
                    // With animated now confirmed as allowed, a rewarded ad can be requested under
                    // the fresh settings.
                    loadRewardedAd();
                } else {
                    // A remote disallow clears the cached flag and leaves the cached limits as
                    // they were.
                    if (Prefs.getBoolean("AA", false)) {
                        Prefs.putBoolean("AA", false);
                    }
                }
            }
        });
    }

    /**
     * Every step is rebuilt from one shared builder. When a step is dismissed, the listener
     * receives its target view and picks the next target by id: center screen, first list row,
     * that row's add button, then the add-sticker button, after which the chain ends.
     */
    private void showTutorial(boolean firstLaunch) {
        guideDismissed = false;
        long startTime = SystemClock.uptimeMillis();
        TutorialGuide.Builder builder = new TutorialGuide.Builder(this);
        builder.setTitle(getString(R.string.t_hello_title));
        builder.setContentText(getString(R.string.welcoming_guide));
        builder.setAlignment(TutorialGuide.Alignment.center);
        builder.setDismissType(TutorialGuide.DismissType.anywhere);
        builder.setTargetView(findViewById(R.id.packListCenterScreen));
        builder.setGuideListener(view -> {
            // After a back press or the last step, the time since startTime decides whether the
            // other tutorials are cleared.
            if (!guideDismissed) {
                try {
                    if (view.getId() == R.id.packListCenterScreen) {
                        guideBuilder.setTargetView(packList.getChildAt(0));
                        guideBuilder.build();
                        guideBuilder.setTitle(getString(R.string.t_manage_title));
                        guideBuilder.setContentText(getString(R.string.t_manage_text));
                    } else if (view.getId() == packList.getChildAt(0).getId()) {
                        guideBuilder.setTargetView(packList.getLayoutManager().findViewByPosition(0)
                                .findViewById(R.id.add_button_on_list));
                        guideBuilder.build();
                        guideBuilder.setTitle(getString(R.string.t_status_title));
                        guideBuilder.setContentText(getString(R.string.t_status_text));
                    } else if (view.getId() == R.id.add_button_on_list) {
                        guideBuilder.setTargetView(findViewById(R.id.add_sticker));
                        guideBuilder.build();
                        guideBuilder.setTitle(getString(R.string.t_add_new_sticker_title));
                        guideBuilder.setContentText(getString(R.string.t_add_new_sticker_text));
                    } else {
                        clearFirstTimeFlags(firstLaunch, startTime);
                        return;
                    }
                    guide = guideBuilder.build();

                    guide.setCircleInnerIndicatorColor(getResources().getColor(R.color.colorAccent));
                    guide.show();

                } catch (Exception e) {
                    if (guide.isShowing()) {
                        guide.dismiss();
                    }
                }
            } else {
                clearFirstTimeFlags(firstLaunch, startTime);
            }
        });
        // Stored so the listener can build later steps from the same builder.
        guideBuilder = builder;

        guide = guideBuilder.build();

        guide.setCircleInnerIndicatorColor(getResources().getColor(R.color.colorAccent));
        guide.show();
    }

    private void showNativeAd() {
        // Only the first loaded ad is shown, and only while native ads are enabled.
        if (nativeAds.size() > 0 && showNativeAd) {
            adapter.setNativeAd(nativeAds.get(0));
        }
    }

    private void loadNativeAd() {
        // Requires native ads enabled, the SSA preference true, and a current_stickers preference
        // of at least 2.
        if (showNativeAd && Prefs.getBoolean("SSA", true) && Prefs.getInt("current_stickers", 0) >= 2) {
            adLoader = new AdLoader.Builder(this, "NATIVE_AD_UNIT_ID")
                    .forUnifiedNativeAd(unifiedNativeAd -> {
                        nativeAds.add(unifiedNativeAd);
                        // isLoading stays true while the loader still has ads to fetch, so display
                        // waits for the request to finish.
                        if (!adLoader.isLoading()) {
                            showNativeAd();
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            // A failure also ends loading; showNativeAd then shows an ad only if
                            // one arrived earlier.
                            if (!adLoader.isLoading()) {
                                showNativeAd();
                            }
                        }
                    })
                    .build();

            // Requests a single ad.
            adLoader.loadAds(new AdRequest.Builder().build(), 1);
        }
    }
}
