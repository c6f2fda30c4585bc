/*
 * Lets the user erase the background of an image whose URI arrives as the launching intent's data,
 * then returns the result to the caller. onCreate loads the image, fits it onto a blank 1024
 * canvas and hands it to drawableView, and a touch listener routes finger events to drawableView,
 * the brushView preview and a red cursor. Select, auto-clear, zoom and crop are toggles: each
 * button click flips a shared Boolean flag and disables the other tools through setToolbarEnabled,
 * so clicks must alternate on and off. saveImage takes the newest undo bitmap and runs EraseTask
 * off the main thread, which writes a cache file and finishes with its URI.
 */
package com.didi.createstickers;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.alexvasilkov.gestures.Settings;
import com.alexvasilkov.gestures.views.interfaces.GestureView;
import com.didi.createstickers.utils.AdHelper;
import com.didi.createstickers.utils.ImageUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import guide.view.tutorial.showcase.TutorialGuide;

import ja.burhanrashid52.photoeditor.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

/**
 * The Boolean mode flags below are the only record of which tool is open, and every toggle handler
 * reads its own flag to decide whether it is turning the mode on or off.
 */
public class EraseBackgroundActivity extends BaseActivity {

    /**
     * Holds the editing state: undoHistory is read in saveImage and currentBitmap feeds the crop
     * view.
     */
    DrawableImageView drawableView;
    private ImageButton flipButton;
    /**
     * Photo fitted onto the blank canvas; rebuilt in onCreate, startOver and saveCrop.
     */
    Bitmap sourceBitmap;
    /**
     * Blank bitmap the size of sourceBitmap, also passed through createScaledBackground; drawLayer
     * receives it together with sourceBitmap, and saveImage falls back to it.
     */
    Bitmap backgroundBitmap;

    private TutorialGuide tutorial;
    private TutorialGuide.Builder tutorialBuilder;
    /**
     * Each flag starts false and is flipped only by its matching button handler.
     */
    Boolean selectToKeepActive = false;
    Boolean autoClearActive = false;
    Boolean cropRotateActive = false;
    Boolean zoomActive = false;
    /**
     * Set by onBackPressed so the guide listener stops advancing to the next step once the user
     * backs out.
     */
    private boolean tutorialDismissed;
    private CropImageView cropView;
    /**
     * Position in the four-step colour cycle of changeBackground; only values 0 to 3 ever occur.
     */
    int backgroundIndex = 0;

    /**
     * One listener serves both seek bars of the size dialog and tells them apart by view id.
     */
    OnSeekChangeListener seekChangeListener = new OnSeekChangeListener() {
        @Override
        public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
            // sizeDialog stays null until setBrushSize has run once, hence the check.
            if (sizeDialog != null) {
                sizeDialog.dismissWithAnimation();
            }
        }

        @Override
        public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

        }

        @Override
        public void onSeeking(SeekParams seekParams) {
            // The value goes to both views so the on-screen brush preview matches the size
            // actually used for erasing; invalidate makes the preview redraw at once.
            if (seekParams.seekBar.getId() == R.id.size_seekbar) {
                drawableView.setPaintSize(seekParams.progress);
                brushView.setPaintSize(seekParams.progress);
                brushView.invalidate();
            } else if (seekParams.seekBar.getId() == R.id.offset_seekbar) {
                drawableView.setBrushOffset(seekParams.progress);
                brushView.setBrushOffset(seekParams.progress);
                brushView.invalidate();
            }

        }
    };
    private IndicatorSeekBar sizeSeekBar;
    private IndicatorSeekBar offsetSeekBar;
    /**
     * Reacts only when the finger lifts, so intermediate positions of the tolerance bar never
     * reach drawableView.
     */
    SeekBar.OnSeekBarChangeListener toleranceListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The bar's progress is passed to drawableView.setBrushSize, not to a separate
            // tolerance setter.
            if (seekBar.getId() == R.id.colorToleranceSeekbar) {
                drawableView.setBrushSize(seekBar.getProgress());
            }
        }
    };
    SweetAlertDialog sizeDialog;
    BrushImageView brushView;
    /**
     * Move events closer than 5 pixels to the cursor centre on both axes are ignored, which
     * filters jitter.
     */
    private float touchSlop = 5;

    private ImageView cursorView;
    private GestureDetector gestureDetector;
    private GestureView gestureView;

    /**
     * Leaves zoom mode by turning off pan, zoom and double tap so touches reach the drawing code,
     * then rescales the cursor and brush to the current zoom. With zoom 2 the cursor becomes 100 /
     * 2 = 50 px square and a size progress of 40 becomes 20. In onCreate this runs before
     * addCursorView and before setBrushSize, so cursorView and the seek bars are still null; the
     * exception is caught and logged and only the gesture settings take effect.
     */
    private void adjustBrushForZoom() {
        Settings gestureControls = gestureView.getController().getSettings();
        gestureControls.setPanEnabled(false);
        gestureControls.setZoomEnabled(false);
        gestureControls.setDoubleTapEnabled(false);
        float zoom = gestureView.getController().getState().getZoom();
        // 100 matches the cursor's starting size set in addCursorView.
        int widthAndHeight = (int) (100 / zoom);
        FrameLayout.LayoutParams lp =
               new FrameLayout.LayoutParams(widthAndHeight, widthAndHeight);
        try {
            cursorView.setLayoutParams(lp);
            cursorView.invalidate();
            // Each call divides the current progress again, so a second exit at zoom 2 turns 20
            // into 10.
            sizeSeekBar.setProgress((int) (sizeSeekBar.getProgress() / zoom));
            offsetSeekBar.setProgress((int) (offsetSeekBar.getProgress() / zoom));
        } catch (Exception e) {
            Log.e("Zoom", "Size and offset error: " + e);
        }
    }

    /**
     * Entering zoom mode: pan, pinch zoom and double tap are allowed, zoom is capped at 4x, and no
     * overscroll is permitted beyond the image edges.
     */
    private void enableZoomGestures() {
        Settings gestureControls = gestureView.getController().getSettings();
        gestureControls.setMaxZoom(4f);
        gestureControls.setDoubleTapZoom(-1f);
        gestureControls.setPanEnabled(true);
        gestureControls.setZoomEnabled(true);
        gestureControls.setDoubleTapEnabled(true);
        gestureControls.setOverscrollDistance(0, 0);
        gestureControls.setOverzoomFactor(2);
    }

    /**
     * Cancels the edit but still reports RESULT_OK, returning the original URI with isErased false
     * so the caller keeps the unedited image.
     */
    private void finishWithoutErasing() {
        Intent intent = new Intent(this, StickerCreatorActivity.class);
        intent.setData(getIntent().getData());
        intent.putExtra("isErased", false);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The reset, undo, brush size and save buttons always follow enabled; the switch then sets the
     * other mode buttons, leaving the clicked one usable so it can switch its mode off. An id
     * outside these cases changes only the four common buttons. cropOKButton gets its own case
     * because saveCrop passes that button into activateCropRotate, and it must re-enable select,
     * auto-clear and zoom just as cropButton does.
     */
    private void setToolbarEnabled(Boolean enabled, View button) {
        findViewById(R.id.resetButton).setEnabled(enabled);
        findViewById(R.id.undoButton).setEnabled(enabled);
        findViewById(R.id.brushSizeButton).setEnabled(enabled);
        findViewById(R.id.saveButton).setEnabled(enabled);
        switch (button.getId()) {
            case R.id.cropOKButton:
                findViewById(R.id.selectButton).setEnabled(enabled);
                findViewById(R.id.autoClearButton).setEnabled(enabled);
                findViewById(R.id.zoomButton).setEnabled(enabled);
                break;
            case R.id.selectButton:
                findViewById(R.id.autoClearButton).setEnabled(enabled);
                findViewById(R.id.cropButton).setEnabled(enabled);
                findViewById(R.id.zoomButton).setEnabled(enabled);
                break;
            case R.id.autoClearButton:
                findViewById(R.id.selectButton).setEnabled(enabled);
                findViewById(R.id.cropButton).setEnabled(enabled);
                findViewById(R.id.zoomButton).setEnabled(enabled);
                break;
            case R.id.cropButton:
                findViewById(R.id.selectButton).setEnabled(enabled);
                findViewById(R.id.autoClearButton).setEnabled(enabled);
                findViewById(R.id.zoomButton).setEnabled(enabled);
                break;
            case R.id.zoomButton:
                findViewById(R.id.autoClearButton).setEnabled(enabled);
                findViewById(R.id.cropButton).setEnabled(enabled);
                findViewById(R.id.selectButton).setEnabled(enabled);
                break;
        }
    }


    /**
     * Builds a guided tour: the first step points at the image centre, and each dismissal fires
     * the listener, which retargets the same builder at the next control and shows a new guide.
     */
    private void showTutorial() {
        tutorialDismissed = false;
        tutorialBuilder = new TutorialGuide.Builder(this)
                .setTitle(getString(R.string.t_erase_and_crop_title))
                .setContentText(getString(R.string.t_erase_and_crop_text))
                .setAlignment(TutorialGuide.Alignment.center)
                .setDismissType(TutorialGuide.DismissType.anywhere)
                .setTargetView(findViewById(R.id.eraseCenterScreen))
                .setGuideListener(view -> {
                    // Without this guard a back press that dismisses the guide would trigger the
                    // listener and open the next step.
                    if (tutorialDismissed)
                        return;
                    // each dismissed step moves the guide on to the next control
                    switch (view.getId()) {
                        // Order of the tour: centre, crop, zoom, background, auto-clear, select,
                        // brush size, reset, save, then the cursor.
                        case R.id.eraseCenterScreen:
                            // The target is set first, and the title and text follow; the new
                            // guide is built from all three at the shared build call below the
                            // switch.
                            tutorialBuilder.setTargetView(findViewById(R.id.cropButton));
                            tutorialBuilder.build();
                            tutorialBuilder.setTitle(getString(R.string.t_crop_title));
                            tutorialBuilder.setContentText(getString(R.string.t_crop_text));
                            break;
                        case R.id.cropButton:
                            tutorialBuilder.setTargetView(findViewById(R.id.zoomButton));
                            tutorialBuilder.build();
                            tutorialBuilder.setTitle(getString(R.string.t_zoom_title));
                            tutorialBuilder.setContentText(getString(R.string.t_zoom_text));
                            break;
                        case R.id.zoomButton:
                            tutorialBuilder.setTargetView(findViewById(R.id.backgroundButton));
                            tutorialBuilder.build();
                            tutorialBuilder.setTitle(getString(R.string.t_change_background_title));
                            tutorialBuilder.setContentText(getString(R.string.t_change_background_text));
                            break;
                        case R.id.backgroundButton:
                            tutorialBuilder.setTargetView(findViewById(R.id.autoClearButton));
                            tutorialBuilder.build();
                            tutorialBuilder.setTitle(getString(R.string.t_autoclear_title));
                            tutorialBuilder.setContentText(getString(R.string.t_autoclear_text));
                            break;
                        case R.id.autoClearButton:
                            tutorialBuilder.setTargetView(findViewById(R.id.selectButton));
                            tutorialBuilder.build();
                            tutorialBuilder.setTitle(getString(R.string.t_select_title));
                            tutorialBuilder.setContentText(getString(R.string.t_select_text));
                            break;
                        case R.id.selectButton:
                            tutorialBuilder.setTargetView(findViewById(R.id.brushSizeButton));
                            tutorialBuilder.build();
                            tutorialBuilder.setTitle(getString(R.string.t_brush_title));
                            tutorialBuilder.setContentText(getString(R.string.t_brush_text));
                            break;
                        case R.id.brushSizeButton:
                            tutorialBuilder.setTargetView(findViewById(R.id.resetButton));
                            tutorialBuilder.build();
                            tutorialBuilder.setTitle(getString(R.string.t_reset_title));
                            tutorialBuilder.setContentText(getString(R.string.t_reset_text));
                            break;
                        case R.id.resetButton:
                            tutorialBuilder.setTargetView(findViewById(R.id.saveButton));
                            tutorialBuilder.build();
                            tutorialBuilder.setTitle(getString(R.string.t_save_title));
                            tutorialBuilder.setContentText(getString(R.string.t_save_erase_text));
                            break;
                        // Final step points at the cursor view; its dismissal falls into default
                        // and ends the tour.
                        case R.id.saveButton:
                            tutorialBuilder.setTargetView(cursorView);
                            tutorialBuilder.build();
                            tutorialBuilder.setTitle(getString(R.string.t_hold_here_title));
                            tutorialBuilder.setContentText(getString(R.string.t_hold_here_text));
                            break;
                        // Any other view, including the cursor, ends the chain without showing
                        // another guide.
                        default:
                            return;
                    }
                    tutorial = tutorialBuilder.build();
                    tutorial.setCircleInnerIndicatorColor(getResources().getColor(R.color.green));
                    tutorial.show();
                });
        // Shows the first step; later steps are shown from the listener above.
        tutorial = tutorialBuilder.build();
        tutorial.setCircleInnerIndicatorColor(getResources().getColor(R.color.green));
        tutorial.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Plays the slide-in animations each time the activity becomes visible, not only on
        // creation.
        findViewById(R.id.topButtons).startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_up));
        findViewById(R.id.bottomButtons).startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_erase_background);
        // Locked to portrait so the layout and the loaded bitmaps are not rebuilt on rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        brushView = findViewById(R.id.brushImageView);
        drawableView = findViewById(R.id.choosenImageView);

        brushView.radius = 30;
        gestureView = findViewById(R.id.gestureView);
        // Starts the screen in drawing mode with pan and zoom gestures switched off.
        adjustBrushForZoom();

        gestureDetector = new GestureDetector(this, new SingleTapListener());
        // Every event goes to the gesture detector first; only a completed single tap in
        // auto-clear mode becomes a flood fill, and everything else falls through to the erase
        // path. The listener always returns true so the view keeps receiving the whole gesture.
        drawableView.setOnTouchListener((v, event) -> {
            if (gestureDetector.onTouchEvent(event)) {
                if (autoClearActive) {
                    drawableView.onFloodFillTouch(event);
                    return true;
                }
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    drawableView.onTouchDown(event);
                    brushView.setTouchPoint(event);
                    // Centres the cursor under the finger; width / 2 is integer division before
                    // the float subtraction.
                    cursorView.setX(event.getX() - cursorView.getWidth() / 2);
                    cursorView.setY(event.getY() - cursorView.getHeight() / 2);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Distance from the finger to the cursor centre. With the cursor at x 100 and
                    // width 100 its centre is 150; a finger at x 153 gives 3, under the slop of 5,
                    // so neither drawing nor cursor moves.
                    float cursorDeltaX = Math.abs(event.getX() - cursorView.getX() - cursorView.getWidth() / 2);
                    float cursorDeltaY = Math.abs(event.getY() - cursorView.getY() - cursorView.getHeight() / 2);
                    if (cursorDeltaX >= touchSlop || cursorDeltaY >= touchSlop) {
                        cursorView.setX(event.getX() - cursorView.getWidth() / 2);
                        cursorView.setY(event.getY() - cursorView.getHeight() / 2);
                        drawableView.onTouchMove(event);
                        brushView.setTouchPoint(event);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // The up event is always forwarded, even when the last move fell inside the
                    // slop.
                    drawableView.onTouchUp(event);
                    brushView.setTouchPoint(event);
                    break;
            }
            return true;
        });

        Button undoButton = findViewById(R.id.undoButton);
        addCursorView();
        Intent intent = getIntent();
        Uri imageUri = intent.getData();

        try {
            // The image is fitted and padded before its orientation is corrected, so rotation
            // applies to the padded canvas.
            sourceBitmap = createScaledBackground(MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri), 1024, 1024);
            sourceBitmap = ImageUtils.correctOrientation(this, sourceBitmap, imageUri);
            // Empty bitmap of the same size and config, put through the same fitting so both
            // layers line up.
            Bitmap compressedAndPaddedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
            backgroundBitmap = createScaledBackground(compressedAndPaddedBitmap, 1024, 1024);
            drawableView.setHandel(cursorView);
            drawableView.setUndoButton(undoButton);
            drawableView.progressBar = findViewById(R.id.loadingPB);
            Button selectButton = findViewById(R.id.selectButton);
            drawableView.setSelector(selectButton);
            drawableView.startWithBitmap(sourceBitmap);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Screen density in pixels per dp, used by drawableView as its tap threshold.
            drawableView.tapThreshold = metrics.density;
            drawableView.drawLayer(backgroundBitmap, sourceBitmap);
        } catch (Exception ex) {
            showMessage("Can\'t delete background");
            finishWithoutErasing();
        }
        flipButton = findViewById(R.id.flipButton);
        registerForContextMenu(flipButton);
        // The tutorial appears only until the preference has been written once; the menu can show
        // it again later.
        if (Prefs.getBoolean("first_time_erase", true)) {
            showTutorial();
            Prefs.putBoolean("first_time_erase", false);
        }
        AdView mAdView = findViewById(R.id.adView);
        // When the preference is off the banner is hidden and the bottom buttons are pinned to the
        // screen bottom to take its place.
        if (Prefs.getBoolean("SSA", true)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.bottomButtons).getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            findViewById(R.id.bottomButtons).setLayoutParams(params);
            mAdView.setVisibility(View.GONE);
        }
        // A separate ad is loaded through AdHelper whichever branch ran above.
        AdHelper adHelper = new AdHelper(this);
        adHelper.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", true);
    }

    // Fits the bitmap into the given bounds keeping its aspect ratio and centers it on a blank canvas
    public Bitmap createScaledBackground(Bitmap backgroundBitmap, int myWidth, int myHeight) {
        // Fits the image inside myWidth by myHeight. A 2000x1000 photo has ratio 2, not above 1,
        // so finalHeight = 1024 / 2 = 512 and it scales to 1024x512; a 1000x2000 photo has ratio
        // 0.5, so finalWidth = 1024 * 0.5 = 512. The parameter is then reused to hold the decoded
        // blank resource, so the caller's bitmap is left as it was.
        float ratioBitmap = (float) backgroundBitmap.getWidth() / backgroundBitmap.getHeight();
        float ratioMax = (float) myWidth / myHeight;

        int finalWidth = myWidth;
        int finalHeight = myHeight;
        if (ratioMax > ratioBitmap) {
            finalWidth = (int) ((float) myHeight * ratioBitmap);
        } else {
            finalHeight = (int) ((float) myWidth / ratioBitmap);
        }
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(backgroundBitmap, finalWidth, finalHeight, true);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps the blank resource at its stored pixel size instead of scaling it
        // to the screen density.
        options.inScaled = false;
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blank_1024, options);
        backgroundBitmap = ImageUtils.overlayCentered(backgroundBitmap, scaledBitmap);
        return backgroundBitmap;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void addCursorView() {
        FrameLayout layout = findViewById(R.id.eraseLayout);
        layout.setFocusable(true);
        cursorView = new ImageView(this);
        cursorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_adjust_black_24dp));
        cursorView.setColorFilter(Color.RED);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100);
        params.gravity = Gravity.CENTER;
        layout.addView(cursorView, params);
    }

    /**
     * Changes only the preview backdrop behind the image, cycling green, black, white and the
     * checker drawable, then wrapping to 0; the saved bitmap is not affected.
     */
    public void changeBackground(View view) {
        if (backgroundIndex == 0) {
            findViewById(R.id.backgroundImage).setBackgroundColor(Color.GREEN);
            backgroundIndex++;
        } else if (backgroundIndex == 1) {
            findViewById(R.id.backgroundImage).setBackgroundColor(Color.BLACK);
            backgroundIndex++;
        } else if (backgroundIndex == 2) {
            findViewById(R.id.backgroundImage).setBackgroundColor(Color.WHITE);
            backgroundIndex++;
        } else if (backgroundIndex == 3) {
            findViewById(R.id.backgroundImage).setBackground(getResources().getDrawable(R.drawable.transparentbg));
            backgroundIndex = 0;
        }
    }

    /**
     * Discards all edits by reloading the intent's image through the same steps as onCreate.
     */
    public void startOver(View view) {
        Intent intent = getIntent();
        Uri imageUri = intent.getData();
        try {
            sourceBitmap = createScaledBackground(MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri), 1024, 1024);
            sourceBitmap = ImageUtils.correctOrientation(this, sourceBitmap, imageUri);
            Bitmap compressedAndPaddedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
            backgroundBitmap = createScaledBackground(compressedAndPaddedBitmap, 1024, 1024);
            drawableView.startWithBitmap(sourceBitmap);
            drawableView.drawLayer(backgroundBitmap, sourceBitmap);
            // cropView is null until crop mode has been opened once.
            if (cropView != null) {
                cropView.resetCropRect();
            }

        } catch (Exception ex) {
            showMessage("Can\'t delete background");
            finishWithoutErasing();
        }
    }

    /**
     * Saves the newest entry of undoHistory, or backgroundBitmap when that entry is null. The
     * loading indicator stays up until EraseTask's onPostExecute hides it. The view argument is
     * not used, which lets the back-press dialog call this with null.
     */
    public void saveImage(View view) {
        Bitmap bitmap = drawableView.undoHistory.get(drawableView.undoHistory.size() - 1);
        showLoading(getString(R.string.erasing_background));
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "erase");
        bundle.putString("user_id", Prefs.getString("USER_ID", "none"));
        FirebaseAnalytics.getInstance(this).logEvent("erase", bundle);
        // Taken from the launching intent; when true, EraseTask crops away fully transparent
        // borders before writing.
        boolean keepTransparency = getIntent().getBooleanExtra("CropBitmapTransparency", false);
        if (bitmap != null)
            new EraseTask(this, bitmap, keepTransparency).execute();
        else if (backgroundBitmap != null)
            new EraseTask(this, backgroundBitmap, keepTransparency).execute();
    }

    /**
     * Select-to-keep switches drawableView into selecting mode and the preview to its alternate
     * colour, and locks the other tools while on.
     */
    public void selectToKeep(View view) {
        if (selectToKeepActive) {
            selectToKeepActive = false;
            drawableView.selecting = false;
            brushView.useAltColor = false;
            setToolbarEnabled(true, view);
        } else {
            selectToKeepActive = true;
            drawableView.selecting = true;
            brushView.useAltColor = true;
            setToolbarEnabled(false, view);
        }
    }

    /**
     * Auto-clear swaps the brush preview for the tolerance bar and hides the crop and zoom
     * buttons. The listener is attached on every call, so it is in place whichever direction the
     * toggle goes.
     */
    public void activateAutoClear(View view) {
        RelativeLayout layerLayout = findViewById(R.id.colorToleranceSeekbarLayout);
        SeekBar seekbar = findViewById(R.id.colorToleranceSeekbar);
        seekbar.setOnSeekBarChangeListener(toleranceListener);
        if (autoClearActive) {
            layerLayout.setVisibility(View.GONE);
            brushView.setVisibility(View.VISIBLE);
            autoClearActive = false;
            drawableView.isZooming = false;
            drawableView.selecting = false;
            brushView.useAltColor = false;
            setToolbarEnabled(true, view);
            findViewById(R.id.cropButton).setVisibility(View.VISIBLE);
            findViewById(R.id.zoomButton).setVisibility(View.VISIBLE);
        } else {
            layerLayout.setVisibility(View.VISIBLE);
            brushView.setVisibility(View.GONE);
            autoClearActive = true;
            // isZooming on drawableView is set by this mode, not by activateZoom, which sets
            // isPanning.
            drawableView.isZooming = true;
            drawableView.selecting = false;
            brushView.useAltColor = false;
            setToolbarEnabled(false, view);
            findViewById(R.id.cropButton).setVisibility(View.GONE);
            findViewById(R.id.zoomButton).setVisibility(View.GONE);
        }
    }

    /**
     * Turning zoom off calls adjustBrushForZoom, which locks gestures again and rescales cursor
     * and brush to the zoom level left behind.
     */
    public void activateZoom(View view) {
        if (zoomActive) {
            adjustBrushForZoom();
            brushView.setVisibility(View.VISIBLE);
            cursorView.setVisibility(View.VISIBLE);
            setToolbarEnabled(true, view);
            // Chained assignment: isPanning is set and the same value is stored in zoomActive.
            zoomActive = drawableView.isPanning = false;
        } else {
            enableZoomGestures();
            brushView.setVisibility(View.GONE);
            cursorView.setVisibility(View.GONE);
            setToolbarEnabled(false, view);
            zoomActive = drawableView.isPanning = true;
        }
    }

    /**
     * Crop mode hides the drawing view and shows the current edited bitmap in the crop view, with
     * rotate and flip controls. Leaving it with the toggle discards the crop; saveCrop applies it
     * and then calls this to close the mode.
     */
    public void activateCropRotate(View view) {
        cropView = findViewById(R.id.cropImageView);
        Button cropButtonOK = findViewById(R.id.cropOKButton);
        Button cropButtonToggle = findViewById(R.id.cropButton);
        ImageButton rotateButton = findViewById(R.id.rotateButton);
        if (cropRotateActive) {
            brushView.setVisibility(View.VISIBLE);
            cursorView.setVisibility(View.VISIBLE);
            cropView.setVisibility(View.GONE);
            setToolbarEnabled(true, view);
            cropButtonToggle.setText(getString(R.string.crop_rotate));
            cropButtonOK.setVisibility(View.GONE);
            rotateButton.setVisibility(View.GONE);
            flipButton.setVisibility(View.GONE);
            drawableView.setVisibility(View.VISIBLE);
            cropRotateActive = false;
        } else {
            brushView.setVisibility(View.GONE);
            cursorView.setVisibility(View.GONE);
            cropView.setVisibility(View.VISIBLE);
            cropButtonOK.setVisibility(View.VISIBLE);
            cropView.setImageBitmap(drawableView.currentBitmap);
            setToolbarEnabled(false, view);
            cropButtonToggle.setText(getString(R.string.crop_cancel));
            rotateButton.setVisibility(View.VISIBLE);
            flipButton.setVisibility(View.VISIBLE);
            drawableView.setVisibility(View.GONE);
            cropRotateActive = true;
        }
    }

    /**
     * Each tap turns the crop image a further 90 degrees.
     */
    public void rotateImage(View view) {
        cropView.rotateImage(90);
    }

    /**
     * On API 24 and above the menu opens at a point beside the button; older versions use the
     * default placement. The menu works because onCreate registers flipButton for context menus.
     */
    public void flipImage(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            view.showContextMenu((view.getX() - (view.getWidth() / 2)), (view.getY() + (view.getHeight() / 2)));
        else
            view.showContextMenu();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_flip, menu);
    }

    /**
     * Both flips act on cropView, which exists once crop mode has been opened; the flip button is
     * visible only in that mode.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_flip_horizontally:
                cropView.flipImageHorizontally();
                return true;
            case R.id.menu_flip_vertically:
                cropView.flipImageVertically();
                return true;
        }
        return super.onContextItemSelected(item);

    }

    /**
     * The cropped image replaces the source, both layers are rebuilt as in onCreate, and the call
     * to activateCropRotate then closes crop mode because cropRotateActive is still true. Since
     * view is the OK button here, setToolbarEnabled takes its cropOKButton case.
     */
    public void saveCrop(View view) {
        sourceBitmap = createScaledBackground(cropView.getCroppedImage(), 1024, 1024);
        Bitmap compressedAndPaddedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
        backgroundBitmap = createScaledBackground(compressedAndPaddedBitmap, 1024, 1024);
        drawableView.startWithBitmap(sourceBitmap);
        drawableView.drawLayer(backgroundBitmap, sourceBitmap);
        cropView.setVisibility(View.GONE);
        activateCropRotate(view);
    }

    /**
     * Claims only the single-tap-up event, so gestureDetector.onTouchEvent reports true for a
     * completed tap and the touch listener can tell taps from drags.
     */
    private static class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }

    /**
     * Keeps only a weak reference so a running save does not keep a closed activity in memory.
     */
    private static class EraseTask extends AsyncTask<Void, Void, File> {
        private boolean keepTransparency;
        private WeakReference<EraseBackgroundActivity> activityRef;
        Bitmap bitmap;

        public EraseTask(EraseBackgroundActivity eraseBackgroundActivity, Bitmap bitmap, boolean keepTransparency) {
            activityRef = new WeakReference<>(eraseBackgroundActivity);
            this.keepTransparency = keepTransparency;
            this.bitmap = bitmap;

        }

        /**
         * Finds the bounding box of pixels with alpha above 0. In a 10x10 bitmap whose only
         * visible pixels are at (2,3) and (5,7), minX 2, maxX 5, minY 3 and maxY 7 give a 4x5 crop
         * starting at (2,3). A fully transparent bitmap leaves max below min and returns null.
         */
        private Bitmap trimTransparentBorder(Bitmap originbitmap) {
            int minX = originbitmap.getWidth();
            int minY = originbitmap.getHeight();
            int maxX = -1;
            int maxY = -1;
            for (int y = 0; y < originbitmap.getHeight(); y++) {
                for (int x = 0; x < originbitmap.getWidth(); x++) {
                    if (((originbitmap.getPixel(x, y) >> 24) & 0xff) > 0) {
                        if (x < minX)
                            minX = x;
                        if (x > maxX)
                            maxX = x;
                        if (y < minY)
                            minY = y;
                        if (y > maxY)
                            maxY = y;
                    }
                }
            }
            if ((maxX < minX) || (maxY < minY))
                return null; // Bitmap is entirely transparent

            // crop bitmap to non-transparent area and return:
            return Bitmap.createBitmap(originbitmap, minX, minY, (maxX - minX) + 1, (maxY - minY) + 1);
        }

        @Override
        protected File doInBackground(Void... params) {
            File tmpFile = null;
            try {
                if (keepTransparency) {
                    bitmap = trimTransparentBorder(bitmap);
                }
                // A null result from trimming, or an activity already collected, makes a line in
                // this block throw; the catch turns that into a null file and the failure path in
                // onPostExecute.
                tmpFile = new File(activityRef.get().getCacheDir() + File.separator + "eraseImage.png");
                // The same cache name is used on every save, so the previous result is replaced.
                if (tmpFile.exists())
                    tmpFile.delete();
                tmpFile.createNewFile();
                try (FileOutputStream fOut = new FileOutputStream(tmpFile, false)) {
                    // Data is encoded as WEBP at quality 100 although the file name ends in .png.
                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fOut);
                    fOut.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return tmpFile;
        }

        @Override
        protected void onPostExecute(File tmpFile) {
            super.onPostExecute(tmpFile);
            EraseBackgroundActivity activity = activityRef.get();
            // An activity collected while the save ran has no screen left to answer.
            if (activity == null) {
                return;
            }
            activity.hideLoading();
            // Success returns the cache file's URI with isErased true.
            if (tmpFile != null) {
                Intent intent = new Intent(activity, StickerCreatorActivity.class);
                intent.setData(Uri.fromFile(tmpFile));
                activity.setResult(RESULT_OK, intent);
                intent.putExtra("isErased", true);
                activity.finish();
            } else {
                activity.showMessage("Can\'t delete background");
                Intent intent = new Intent(activity, StickerCreatorActivity.class);
                intent.setData(activity.getIntent().getData());
                intent.putExtra("isErased", false);
                activity.setResult(RESULT_CANCELED, intent);
                activity.finish();
            }
        }
    }

    /**
     * A back press first closes a showing tutorial and marks it dismissed so it does not continue;
     * otherwise it asks before leaving.
     */
    @Override
    public void onBackPressed() {
        if (tutorial != null && tutorial.isShowing()) {
            tutorialDismissed = true;
            tutorial.dismiss();
        } else {
            try {
                // Exit confirmation dialog
                SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
                dialog.setContentText(getString(R.string.exit_without_saving));
                dialog.hideConfirmButton();
                dialog.setNeutralButton(R.string.cancel, SweetAlertDialog::dismissWithAnimation);
                // Discard leaves through finishWithoutErasing, handing back the original image.
                dialog.setCancelButton(R.string.discard, sDialog -> finishWithoutErasing());
                dialog.show();
            } catch (Exception e) {
                // Show dialog using standard android code
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Are you want to exit without saving image?");
                builder.setPositiveButton("Save", (dialog, which) -> saveImage(null));
                builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
                builder.setNeutralButton("Discard", (dialog, which) -> finishWithoutErasing());
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Uses the shared menu but always hides the remove-ads item on this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_menu, menu);
        menu.findItem(R.id.action_remove_ads).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_rate_five_stars:
                try {
                    // The store app is tried first; when nothing handles that intent the web page
                    // opens instead.
                    Intent play1Intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.didi.createstickers"));
                    startActivity(play1Intent);
                } catch (android.content.ActivityNotFoundException anfe) {
                    Intent play2Intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.didi.createstickers"));
                    startActivity(play2Intent);
                }
                return true;
            case R.id.action_show_tutorial:
                // Restarts the tour from its first step, resetting tutorialDismissed.
                showTutorial();
                return super.onOptionsItemSelected(item);
            case R.id.action_contact:
                Intent Email = new Intent(Intent.ACTION_SEND);
                Email.setType("plain/text");
                Email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                Email.putExtra(Intent.EXTRA_SUBJECT, "Contact developer");
                Email.putExtra(Intent.EXTRA_TEXT, "Hey there...");
                startActivity(Intent.createChooser(Email, "Send mail..."));
                return true;
            case R.id.action_about:
                android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(this).create();
                alertDialog.setTitle(getString(R.string.about_title));
                alertDialog.setMessage(getString(R.string.about_message));
                alertDialog.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, "OK",
                        (dialog, which) -> dialog.dismiss());
                alertDialog.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds a new size dialog on every tap and stores its seek bars in the fields, which is what
     * lets adjustBrushForZoom rescale them later. Both bars start from drawableView's current size
     * and offset; the size minimum of 5 is set only on API 26 and above, where setMin is
     * available.
     */
    public void setBrushSize(View view) {
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.size_offest_dialog_layout, null);
        sizeSeekBar = dialogView.findViewById(R.id.size_seekbar);
        sizeSeekBar.setProgress((int) drawableView.getBrushSize());
        offsetSeekBar = dialogView.findViewById(R.id.offset_seekbar);
        offsetSeekBar.setProgress((int) drawableView.getBrushOffset());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sizeSeekBar.setMin(5f);
        }
        sizeSeekBar.setOnSeekChangeListener(seekChangeListener);
        offsetSeekBar.setOnSeekChangeListener(seekChangeListener);
        // build the dialog
        SweetAlertDialog mSizeDialog = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
        mSizeDialog.setCustomView(dialogView);
        mSizeDialog.hideConfirmButton();
        // change position using window attributes
        sizeDialog = mSizeDialog;
        Window window = mSizeDialog.getWindow();
        // Attributes are changed in place before show: bottom-centred, 150 px above the bottom
        // edge.
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM | Gravity.CENTER;
        wlp.y = 150; // how much distance it should be from bottom
        mSizeDialog.show();
    }

}
