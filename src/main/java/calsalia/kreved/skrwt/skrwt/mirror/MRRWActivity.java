package calsalia.kreved.skrwt.skrwt.mirror;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.activity.AboutActivity;
import calsalia.kreved.skrwt.skrwt.four_point.TutorialDialogFragment;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.ExportDialog;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.ResetDialog;
import calsalia.kreved.skrwt.skrwt.mrrw.prefs.MRRWPrefs;
import calsalia.kreved.skrwt.skrwt.prefs.AboutPrefs;
import calsalia.kreved.skrwt.skrwt.util.IntentExtras;
import calsalia.kreved.skrwt.skrwt.util.SocialIntents;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import java.util.Locale;
import java.util.Objects;

/**
 * The mirror editor. Its tools (mirror across either axis with a movable line, stretch, vertical
 * and horizontal keystone correction) act through MRRWGLSurface on MirrorRenderer, beside grid,
 * show original, bank and reset; saving, sharing and hand-off come from SaveImageActivity.
 */
public final class MRRWActivity extends SaveImageActivity implements RenderHandler, TutorialDialogFragment.TutorialListener {
    private static final String TOOL_KEY = "mrrw_tool";
    private static final String HORIZONTAL_KEY = "mrrw_horizontal_mirror";
    private static final String VERTICAL_KEY = "mrrw_vertical_mirror";

    private ToolType selectedTool = ToolType.None;
    /**
     * Kept in step with the renderer's mirror modes, which only setMirrorModes changes.
     */
    private HorizontalMirrorState horizontalState = HorizontalMirrorState.None;
    private VerticalMirrorState verticalState = VerticalMirrorState.None;
    // Written from the GL thread, so a bar fades only when the state changes.
    private volatile boolean topOverlapped;
    private volatile boolean bottomOverlapped;
    private boolean tutorialShown;

    /**
     * Read by MRRWGLSurface on every touch to route it.
     */
    public final ToolType getSelectedTool() {
        return selectedTool;
    }

    private MRRWGLSurface getSurface() {
        return (MRRWGLSurface) findViewById(R.id.surface);
    }

    private MirrorRenderer getRenderer() {
        return getSurface().getRenderer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As in the four-point editor: grey mode replaces the theme before the layout is inflated.
        if (AboutPrefs.instance.getGreyModeOn()) {
            setTheme(R.style.AppTheme);
        }
        setContentView(R.layout.activity_mrrw);
        updateViewHeights();
        updateLeftButton();
        // refresh() runs after every drawn frame: it lifts the transition screen and runs a save
        // that waited for a picked document.
        getRenderer().setRenderHandler(this);
        findViewById(R.id.before_after).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The original shows only while the button is held.
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setPressed(true);
                    getRenderer().setShowOriginal(true);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    view.setPressed(false);
                    getRenderer().setShowOriginal(false);
                }
                return true;
            }
        });
        refreshToolButtons();
        // Restoring the flag keeps the tutorial from opening again when the activity is recreated.
        tutorialShown = savedInstanceState != null && savedInstanceState.getBoolean("tutorial_state", false);
        if (MRRWPrefs.INSTANCE.getTutorialShouldBeShown() && !tutorialShown) {
            tutorialShown = true;
            applyWindowFlags();
            TutorialDialogFragment.Companion.newInstance("mrrw").show(getSupportFragmentManager(), null);
        }
    }

    /**
     * The bar heights are known only after layout; the renderer fits the image between them.
     */
    private void updateViewHeights() {
        getTopBar().post(() -> {
            MirrorRenderer.topInset = getTopBar().getHeight();
            getSurface().requestRender();
        });
        getBottomBar().post(() -> {
            MirrorRenderer.bottomInset = getBottomBar().getHeight();
            getSurface().requestRender();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSurface().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getSurface().onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        getSurface().saveState(outState);
        outState.putSerializable(TOOL_KEY, selectedTool);
        outState.putSerializable(HORIZONTAL_KEY, horizontalState);
        outState.putSerializable(VERTICAL_KEY, verticalState);
        outState.putBoolean("tutorial_state", tutorialShown);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        getSurface().restoreState(savedInstanceState);
        selectedTool = (ToolType) savedInstanceState.getSerializable(TOOL_KEY);
        horizontalState = (HorizontalMirrorState) savedInstanceState.getSerializable(HORIZONTAL_KEY);
        verticalState = (VerticalMirrorState) savedInstanceState.getSerializable(VERTICAL_KEY);
        refreshToolButtons();
    }

    /**
     * A tap on a mirror button first selects its tool; while the tool is selected each tap steps
     * to the next mirror state. Only one axis mirrors at a time.
     */
    public final void onVerticalClicked(View view) {
        if (selectedTool == ToolType.Vertical || verticalState == VerticalMirrorState.None) {
            verticalState = verticalState.next();
        }
        horizontalState = HorizontalMirrorState.None;
        getRenderer().setMirrorModes(horizontalState, verticalState);
        selectTool(verticalState == VerticalMirrorState.None ? ToolType.None : ToolType.Vertical);
    }

    public final void onHorizontalClicked(View view) {
        if (selectedTool == ToolType.Horizontal || horizontalState == HorizontalMirrorState.None) {
            horizontalState = horizontalState.next();
        }
        verticalState = VerticalMirrorState.None;
        getRenderer().setMirrorModes(horizontalState, verticalState);
        selectTool(horizontalState == HorizontalMirrorState.None ? ToolType.None : ToolType.Horizontal);
    }

    public final void onStretchClicked(View view) {
        toggleTool(ToolType.Stretch);
    }

    public final void onVCorrClicked(View view) {
        toggleTool(ToolType.VCorr);
    }

    public final void onHCorrClicked(View view) {
        toggleTool(ToolType.HCorr);
    }

    private void toggleTool(ToolType tool) {
        selectTool(selectedTool == tool ? ToolType.None : tool);
    }

    private void selectTool(ToolType tool) {
        selectedTool = tool;
        refreshToolButtons();
    }

    private void refreshToolButtons() {
        findViewById(R.id.vertical_tool).setSelected(selectedTool == ToolType.Vertical);
        findViewById(R.id.horizontal_tool).setSelected(selectedTool == ToolType.Horizontal);
        findViewById(R.id.stretch_tool).setSelected(selectedTool == ToolType.Stretch);
        findViewById(R.id.vcorr_tool).setSelected(selectedTool == ToolType.VCorr);
        findViewById(R.id.hcorr_tool).setSelected(selectedTool == ToolType.HCorr);
    }

    /**
     * Steps the grid to its next type and colour and shows it for a moment.
     */
    public final void onGridClicked(View view) {
        getRenderer().showGrid();
    }

    /**
     * Bakes the current result into the bank; later edits apply on top of it. It renders, so it
     * runs on the GL thread.
     */
    public final void onBankClicked(View view) {
        getSurface().queueEvent(() -> getRenderer().saveResultImage());
    }

    public final void onResetClicked(View view) {
        new ResetDialog().show(getSupportFragmentManager(), null);
    }

    public final void readyClicked(View view) {
        new ExportDialog().show(getSupportFragmentManager(), null);
    }

    public final void onTitleClicked(View view) {
        startActivity(new Intent(this, AboutActivity.class));
        overridePendingTransition(R.anim.bottom_slide_in, R.anim.empty);
    }

    /**
     * Called from the GL thread after each frame's layout.
     */
    public final void setBottomPanelOverlapped(boolean overlapped) {
        if (bottomOverlapped != overlapped) {
            bottomOverlapped = overlapped;
            fadePanel(R.id.bottom_bar, overlapped);
        }
    }

    public final void setTopPanelOverlapped(boolean overlapped) {
        if (topOverlapped != overlapped) {
            topOverlapped = overlapped;
            fadePanel(R.id.topBar, overlapped);
        }
    }

    /**
     * A bar the image runs under fades to half alpha, and back when it is clear.
     */
    private void fadePanel(final int panelId, final boolean overlapped) {
        runOnUiThread(() -> findViewById(panelId).animate().alpha(overlapped ? 0.5f : 1f).setDuration(200L));
    }

    /**
     * Shows the keystone correction values; may be called from the GL thread.
     */
    public final void onCorrectionChanged(final float vertical, final float horizontal) {
        runOnUiThread(() -> ((TextView) findViewById(R.id.correction_value))
                .setText(String.format(Locale.US, "%.2f  %.2f", vertical, horizontal)));
    }

    @Override
    public void onFrameDrawn() {
        refresh();
    }

    @Override
    public void onTutorialChoice(boolean openLink, boolean dontShowAgain) {
        if (getOverlay() != null) {
            getRootView().removeView(getOverlay());
            setOverlay(null);
        }
        if (dontShowAgain) {
            MRRWPrefs.INSTANCE.setTutorialShouldBeShown(false);
        }
        if (openLink) {
            SocialIntents.openMRRWTutorial(this);
        }
    }

    /**
     * onResume reads the intent every time; the edits are dropped only when the image changes.
     * An editor that handed its result over leaves it in BitmapHolder.
     */
    @Override
    protected void handleIntentUri(Uri uri) {
        MirrorRenderer renderer = getRenderer();
        if (!Objects.equals(renderer.getImageUri(), uri)) {
            renderer.clearState();
            renderer.setImageUri(uri);
        }
        if (getIntent().hasExtra(IntentExtras.INSTANCE.getExtraHasBack())) {
            renderer.setUseHeldBitmap(true);
        }
    }

    /**
     * Background work runs in the surface's event queue, where GL calls are allowed.
     */
    @Override
    protected void runOnBackground(Runnable task) {
        getSurface().queueEvent(task);
    }

    @Override
    protected String getFileBaseName() {
        return "MRRW";
    }

    @Override
    protected Uri getSourceUri() {
        return getRenderer().getImageUri();
    }

    @Override
    protected Bitmap captureBitmap(boolean forSaving) {
        return getRenderer().renderResult(forSaving);
    }

    @Override
    protected void onImageSaved() {
        getRenderer().markSaved();
    }

    @Override
    protected String getDialogSubtitle() {
        return getString(R.string.mrrw_hashtag);
    }

    @Override
    protected boolean isTiff() {
        return getRenderer().isRawResolution();
    }

    /**
     * Import first offers to save when there are unsaved edits.
     */
    @Override
    public boolean hasUnsavedChanges() {
        return getRenderer().isUnsaved();
    }

    @Override
    public void onFullReset() {
        getRenderer().clearState();
    }

    @Override
    public void onResetToBank() {
        getRenderer().resetStates();
    }

    @Override
    public boolean isBankAvailable() {
        return getRenderer().isUsingBank();
    }
}
