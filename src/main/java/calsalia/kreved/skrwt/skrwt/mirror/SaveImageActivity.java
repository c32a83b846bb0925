/*
 * Shared base for the editor screens that handles everything after editing: saving to the gallery,
 * sharing, replacing the source image, saving into a picked document, and moving to another editor
 * or the album picker. Subclasses supply the rendered bitmap, the source Uri, the TIFF flag and a
 * background runner. Most saves go through saveToFileAndHandleUri, which shows progress, waits on
 * requestStoragePermissions, and then runs SaveToFileAction, SaveToFileStep and SaveToFileDone,
 * switching between UI and background threads. A transition overlay covers the screen from
 * onResume until refresh fades it out. refresh also runs any action queued by onDocumentPicked.
 */
package calsalia.kreved.skrwt.skrwt.mirror;

import android.Manifest;
import calsalia.kreved.skrwt.skrwt.AppUtilsKt;
import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.IWhereToImportHandler;
import calsalia.kreved.skrwt.skrwt.activity.BaseActivity;
import calsalia.kreved.skrwt.skrwt.dialog.ExportCallback;
import calsalia.kreved.skrwt.skrwt.dialog.ImageFormat;
import calsalia.kreved.skrwt.skrwt.dialog.WhereToImportDialog;
import calsalia.kreved.skrwt.skrwt.exif2.TiffWriter;
import calsalia.kreved.skrwt.skrwt.four_point.FourPointActivity;
import calsalia.kreved.skrwt.skrwt.gallery.MediaListsUtil;
import calsalia.kreved.skrwt.skrwt.gallery.ThumbnailCache;
import calsalia.kreved.skrwt.skrwt.gallery.activity.CollectionsListActivity;
import calsalia.kreved.skrwt.skrwt.exif.ExifAttributes;
import calsalia.kreved.skrwt.skrwt.exif.ExifReader;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.BackDialog;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.ImportDialog;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.ExportDialog;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.FailedDialog;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.ProgressDialog;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.ReplaceWarningDialog;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.ResetDialog;
import calsalia.kreved.skrwt.skrwt.util.ImageSaver;
import calsalia.kreved.skrwt.skrwt.util.ImageStore;
import calsalia.kreved.skrwt.skrwt.util.IntentExtras;
import calsalia.kreved.skrwt.skrwt.util.SocialIntents;
import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class SaveImageActivity extends BaseActivity implements ExportDialog.ExportListener, ResetDialog.ResetListener, ReplaceWarningDialog.ReplaceListener, BackDialog.BackListener, Refreshable, ExportCallback, EditorActions, IWhereToImportHandler {

	public static final Companion companion = new Companion(null);
	/**
	 * Links onOpenCollections to the result handled in onActivityResult.
	 */
	private static final int PICK_REQUEST_CODE = 234;
	/**
	 * Fragment tag of the progress dialog, which lets onResume find and close a dialog left over
	 * from an earlier instance.
	 */
	private static final String PROGRESS_TAG = "mrrw_progress_tag";
	/**
	 * True when the left button starts a new image. False when the screen was opened with the back
	 * flag. Set by updateLeftButton.
	 */
	private boolean newImage = true;
	/**
	 * EXIF of the image as last saved or replaced. openActivity forwards it to the next editor.
	 */
	private ExifAttributes imageInfo;
	/**
	 * Taken from the replace_uri intent extra. When set, it takes precedence over getSourceUri as
	 * the image being edited and overwritten.
	 */
	private Uri replaceUri;
	/**
	 * Action queued by onDocumentPicked. It runs once, on the next refresh.
	 */
	private Function0<Unit> pendingAction;
	/**
	 * Full-screen transition view laid over the root layout, or null when none is shown.
	 */
	private View overlay;

	/**
	 * Only one dialog is tracked. showProgress replaces this reference and dismissProgressDialog
	 * clears it.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Gives the helper classes access to the private loader. Each call opens and parses the
	 * current image again.
	 */
	public static final ExifAttributes resolveImageInfo(SaveImageActivity activity) {
		return activity.loadImageInfo();
	}

	/**
	 * Lets SaveToFileStep record the EXIF it used, so openActivity can pass the same data on.
	 */
	public static final void setImageInfo(SaveImageActivity activity, ExifAttributes info) {
		activity.imageInfo = info;
	}

	protected final synchronized void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismissAllowingStateLoss();
		}
		progressDialog = null;
	}

	/**
	 * Creates a new dialog on every call, with getDialogSubtitle as its subtitle, and tags it
	 * PROGRESS_TAG.
	 */
	protected final void showProgress(String str) {
		Intrinsics.checkNotNullParameter(str, "str");
		progressDialog = ProgressDialog.newInstance(str, getDialogSubtitle());
		if (progressDialog != null) {
			ProgressDialog dialog = progressDialog;
			Intrinsics.checkNotNull(dialog);
			dialog.show(getSupportFragmentManager(), PROGRESS_TAG);
		}

	}

	protected abstract void handleIntentUri(Uri uri);

	/**
	 * Returns the EXIF of getCurrentUri. It returns an empty ExifAttributes when there is no Uri,
	 * the stream cannot be opened, or the parser returns null. The stream is closed even if
	 * parsing throws, and checked exceptions escape unchecked through rethrow.
	 */
	private final ExifAttributes loadImageInfo() {
		try {
			ExifAttributes info;
			if (ViewUtilsKt.isNotNull(getCurrentUri())) {
				ExifReader parser = ExifReader.INSTANCE;
				Uri uri = getCurrentUri();
				if (uri != null) {
					InputStream inStream = getContentResolver().openInputStream(uri);
					if (inStream != null) {
						try {
							info = parser.parse(inStream);
						} finally {
							inStream.close();
						}
						if (info != null) {
							return info;
						}
					}
				}

				return new ExifAttributes();
			} else {
				info = new ExifAttributes();
				return info;
			}
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	protected abstract void runOnBackground(Runnable task);

	protected abstract String getFileBaseName();

	protected abstract Uri getSourceUri();

	protected abstract Bitmap captureBitmap(boolean forSaving);

	protected abstract void onImageSaved();

	protected abstract String getDialogSubtitle();


	public final ConstraintLayout getTopBar() {
		View view = this.findViewById(R.id.topBar);
		Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.topBar)");
		return (ConstraintLayout)view;
	}

	public final ConstraintLayout getRootView() {
		View view = this.findViewById(R.id.root_view);
		Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.root_view)");
		return (ConstraintLayout)view;
	}

	public final LinearLayout getBottomBar() {
		View view = this.findViewById(R.id.bottom_bar);
		Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.bottom_bar)");
		return (LinearLayout)view;
	}

	protected final View getOverlay() {
		return this.overlay;
	}

	protected final void setOverlay(View view) {
		this.overlay = view;
	}


	/**
	 * Reads the back flag from the intent. With the flag, the button shows a back icon and
	 * leftClicked offers BackDialog. Without it, the button shows a new-image icon.
	 */
	protected void updateLeftButton() {
		newImage = true;
		if (getIntent() != null && getIntent().hasExtra(IntentExtras.INSTANCE.getExtraHasBack())) {
			newImage = false;
		}

		((ImageView) findViewById(R.id.left_button)).setImageDrawable(ContextCompat.getDrawable(SaveImageActivity.this, newImage ?
				R.drawable.xhdpi_btn_new_image_icon : R.drawable.xhdpi_btn_back_icon));
	}

	/**
	 * The source Uri comes from the intent data. Failing that, it comes from EXTRA_STREAM when the
	 * intent is ACTION_SEND; otherwise null is passed on as is.
	 */
	private void readIntentData() {
		Intent intent = this.getIntent();
		Intrinsics.checkNotNullExpressionValue(intent, "intent");
		Uri uri;

		if (getIntent().getData() != null) {
			Intent intent2 = this.getIntent();
			Intrinsics.checkNotNullExpressionValue(intent2, "intent");
			uri = intent2.getData();
		} else {
			Intent intent2 = this.getIntent();
			Intrinsics.checkNotNullExpressionValue(intent2, "intent");
			uri = Intrinsics.areEqual(Intent.ACTION_SEND, intent2.getAction()) ? getIntent().<Uri>getParcelableExtra(Intent.EXTRA_STREAM) : null;
		}

		this.handleIntentUri(uri);
		// Set after handleIntentUri runs. From then on, getCurrentUri prefers this Uri over the
		// source Uri.
		this.replaceUri = getIntent().<Uri>getParcelableExtra("replace_uri");
	}

	/**
	 * The replace target wins. For example, an editor opened by openActivity writes back to the
	 * Uri the previous editor was working on, not to the copy it received as data.
	 */
	private Uri getCurrentUri() {
		return this.replaceUri != null ? this.replaceUri : this.getSourceUri();
	}

	/**
	 * Progress is shown at once, before the permission request, and SaveToFileDone closes it only
	 * when withProgress is set. The save itself starts only when requestStoragePermissions invokes
	 * the SaveToFileAction.
	 */
	private void saveToFileAndHandleUri(final UriCallback callback, final boolean saveToFile, final boolean withProgress, final boolean forSharing, final ImageFormat format) {
		if (withProgress) {
			String savingText = this.getString(R.string.saving);
			Intrinsics.checkNotNullExpressionValue(savingText, "getString(R.string.saving)");
			this.showProgress(savingText);
		}

		this.requestStoragePermissions(new SaveToFileAction(this, saveToFile, forSharing, format, withProgress, callback));
	}


	/**
	 * Writes a sharing copy with a progress dialog, then opens it in Instagram or a system
	 * chooser. A null Uri does nothing.
	 */
	private void openOrShareImage(final boolean inInstagram) {
		this.saveToFileAndHandleUri(new UriCallback() {
			@Override
			public void onUriReady(Uri oUri) {
				Uri imageUri = oUri;
				if (imageUri != null) {
					if (inInstagram) {
						SocialIntents.openInInstagram(SaveImageActivity.this, imageUri);
					} else {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/*");
						intent.putExtra(Intent.EXTRA_STREAM, imageUri);
						SaveImageActivity.this.startActivity(Intent.createChooser(intent, "Open in"));
					}
				}
			}
		}, true, true, true, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Closes any progress dialog found under PROGRESS_TAG, such as one restored by the
		// fragment manager. The progressDialog field of this instance does not refer to such a
		// dialog.
		Fragment progressFragment = this.getSupportFragmentManager().findFragmentByTag(PROGRESS_TAG);
		progressFragment = !(progressFragment instanceof DialogFragment) ? (Fragment)null : progressFragment;
		DialogFragment progressDialogFragment = (DialogFragment)(progressFragment);
		if (progressDialogFragment != null) {
			progressDialogFragment.dismissAllowingStateLoss();
		}

		super.onResume();
		// Removes an overlay left from an earlier resume before adding a new one, so overlays
		// don't stack.
		if (this.overlay != null) {
			this.getRootView().removeView(this.overlay);
			this.overlay = null;
		}

		// MRRWActivity gets its own transition screen. Every other subclass gets the four-point
		// one.
		int layoutId;
		if (this instanceof MRRWActivity) {
			layoutId = R.layout.transition_screen_mrrw;
		} else {
			layoutId = R.layout.transition_screen_4pnts;
		}

		// Inflated without a parent, so the layout params are set by hand to match the parent in
		// both directions.
		View overlayView = this.getLayoutInflater().inflate(layoutId, (ViewGroup)null);
		this.overlay = overlayView;
		Intrinsics.checkNotNull(overlayView);
		overlayView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		this.getRootView().addView(this.overlay);
		// Taken before the request. If read permission was missing, the activity restarts itself
		// after the grant. From API 33 the request asks for READ_MEDIA_IMAGES, which is checked
		// instead, or the restart would repeat forever.
		final boolean restartNeeded = !this.hasPermission(Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE);
		this.requestStoragePermissions(new Function0<Unit>() {
			public void execute() {
				SaveImageActivity.this.readIntentData();
				if (restartNeeded) {
					SaveImageActivity.this.startActivity(SaveImageActivity.this.getIntent());
					SaveImageActivity.this.finish();
				}
			}

			@Override
			public Unit invoke() {
				this.execute();
				return Unit.INSTANCE;
			}
		});
	}

	@Override
	public void refresh() {
		// The fade is posted to the UI thread, so refresh can be called from any thread. The
		// overlay is checked again there because onResume or an earlier fade may already have
		// removed it.
		if (this.overlay != null) {
			this.runOnUiThread((Runnable)(new Runnable() {
				@Override
				public final void run() {
					if (SaveImageActivity.this.getOverlay() != null) {
						View overlayView = SaveImageActivity.this.getOverlay();
						Intrinsics.checkNotNull(overlayView);
						ViewPropertyAnimator animator = overlayView.animate().alpha(0.0F);
						AnimatorListenerAdapter fadeListener = (AnimatorListenerAdapter)(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								Intrinsics.checkNotNullParameter(animation, "animation");
								SaveImageActivity.this.getRootView().removeView(SaveImageActivity.this.getOverlay());
								SaveImageActivity.this.setOverlay((View)null);
							}
						});
						// The overlay fades to transparent over 400 ms on an accelerating curve.
						// It is then removed from the root and the field is cleared.
						animator = animator.setListener(fadeListener).setDuration((long)400);
						Intrinsics.checkNotNullExpressionValue(animator, "mOverlay!!.animate().alp…      }).setDuration(400)");
						animator.setInterpolator((TimeInterpolator)(new AccelerateInterpolator()));
					}
				}
			}));
		}

		// The field is cleared before the action runs, so the action runs only once even if it
		// leads to another refresh.
		Function0<Unit> pending = this.pendingAction;
		if (pending != null) {
			Function0<Unit> action = pending;
			this.pendingAction = (Function0<Unit>)null;
			action.invoke();
		}

	}

	/**
	 * Covers the screen with the target editor's transition overlay, saves a sharing copy of the
	 * current edit without a progress dialog, and opens the target editor on that copy. The
	 * slide-in and the save start together. The callback waits up to 400 ms on the latch so the
	 * animation can finish first.
	 */
	@Override
	public void openActivity(final Class<?> activityClass) {
		Intrinsics.checkNotNullParameter(activityClass, "activityClass");
		int layoutId;
		// For example, FourPointActivity gets the four-point screen, and any class other than the
		// two named here gets the skrwt screen.
		if (Intrinsics.areEqual(activityClass, MRRWActivity.class)) {
			layoutId = R.layout.transition_screen_mrrw;
		} else if (Intrinsics.areEqual(activityClass, FourPointActivity.class)) {
			layoutId = R.layout.transition_screen_4pnts;
		} else {
			layoutId = R.layout.transition_screen_skrwt;
		}

		View overlayView = this.getLayoutInflater().inflate(layoutId, (ViewGroup)null);
		this.overlay = overlayView;
		Intrinsics.checkNotNull(overlayView);
		overlayView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		this.getRootView().addView(this.overlay);
		Animation animSlideIn = AnimationUtils.loadAnimation(this, R.anim.bottom_slide_in);
		// Has one count, released by LatchAnimationListener when the slide-in ends.
		final CountDownLatch latch = new CountDownLatch(1);
		Animation.AnimationListener slideListener = (Animation.AnimationListener)(new LatchAnimationListener(latch));
		animSlideIn.setAnimationListener(slideListener);
		overlayView = this.overlay;
		Intrinsics.checkNotNull(overlayView);
		overlayView.startAnimation(animSlideIn);
		this.saveToFileAndHandleUri((UriCallback)(new UriCallback() {
			@Override
			public void onUriReady(Uri uri) {
				Intent intent = new Intent((Context)SaveImageActivity.this, activityClass);
				ExifAttributes attributes;
				// EXIF is taken in this order: what this screen was given, then imageInfo as just
				// stored by SaveToFileStep, then an empty set.
				if (getIntent().hasExtra(ExifReader.INSTANCE.getExtraKey())) {
					attributes = (ExifAttributes) getIntent().getParcelableExtra(ExifReader.INSTANCE.getExtraKey());
				} else {
					attributes = imageInfo;
					if (attributes == null) {
						attributes = new ExifAttributes();
					}
				}
				intent.putExtra(ExifReader.INSTANCE.getExtraKey(), attributes);
				intent.setData(uri);

				// wait briefly for the slide-in animation before switching screens
				try {
					latch.await(400L, TimeUnit.MILLISECONDS);
				} catch (InterruptedException ignore) {
				}
				intent.putExtra(IntentExtras.INSTANCE.getExtraHasBack(), true);
				// The next editor overwrites the image this one was working on, not the sharing
				// copy passed as data.
				intent.putExtra("replace_uri", getCurrentUri());
				startActivity(intent);
				// Zero animations, so the overlay is the only visible transition.
				overridePendingTransition(0, 0);
			}
		}), false, false, false, (ImageFormat)null);
	}

	/**
	 * Finishes the screen with it sliding out at the bottom.
	 */
	@Override
	public void close() {
		this.finish();
		this.overridePendingTransition(R.anim.empty, R.anim.bottom_slide_out);
	}

	@Override
	public void onShare() {
		this.openOrShareImage(false);
	}

	@Override
	public void onOpenInInstagram() {
		this.openOrShareImage(true);
	}

	/**
	 * Saves to the gallery in the default format with a progress dialog. Shows FailedDialog when
	 * no Uri comes back.
	 */
	@Override
	public void onOpenDefault() {
		this.saveToFileAndHandleUri(new UriCallback() {
			@Override
			public void onUriReady(Uri oUri) {
				Uri imageUri = oUri;
				if(imageUri == null) {
					new FailedDialog().show(SaveImageActivity.this.getSupportFragmentManager(), null);
				}
			}
		}, true, true, false, (ImageFormat)null);
	}

	/**
	 * Overwrites the image at getCurrentUri. The progress dialog appears before the permission
	 * request. The write then runs in the background, and the UI thread closes the dialog and
	 * shows FailedDialog if nothing was written.
	 */
	@Override
	public void onReplace() {
		String s = this.getString(R.string.saving);
		Intrinsics.checkNotNullExpressionValue(s, "getString(R.string.saving)");
		this.showProgress(s);
		final class ReplaceImageTask extends Lambda<Unit> implements Function0<Unit> {
			ReplaceImageTask() {
				super(0);
			}

			public final void execute() {
				SaveImageActivity.this.runOnBackground(new Runnable() {
					@Override
					public final void run() {
						try {
							Bitmap bitmap = captureBitmap(true);
							ExifAttributes attributes = loadImageInfo();
							// Stored for openActivity, as in the regular save path.
							imageInfo = attributes;
							// The result needs a holder because the UI-thread runnable reads it
							// and captured locals must be effectively final.
							Ref.ObjectRef<Uri> uriRef = new Ref.ObjectRef<Uri>();
							uriRef.element = null;
							Uri uri;
							// TIFF is written straight to the file path behind the Uri through
							// TiffWriter. If no path is found, the result stays null and the
							// replace counts as failed.
							if (SaveImageActivity.this.isTiff()) {
								String imagePath = MediaListsUtil.INSTANCE.getImagePath(SaveImageActivity.this, getCurrentUri());
								if (imagePath != null) {
									FileOutputStream os = new FileOutputStream(imagePath);
									try {
										TiffWriter.instance.writeImage(bitmap, os, attributes);
									} finally {
										os.close();
									}
									uri = getCurrentUri();
									uriRef.element = uri;
								}
							} else {
								// Other formats are written through the content Uri itself.
								uri = ImageStore.INSTANCE.writeImageToUri(bitmap, getCurrentUri(), attributes);
								uriRef.element = uri;
							}
							// Runs on both success and failure. notifyMediaScanner receives null
							// when nothing was written.
							ThumbnailCache.INSTANCE.clearCache(getCurrentUri());
							ImageSaver.INSTANCE.notifyMediaScanner(uriRef.element);
							// Recycled here because nothing keeps this bitmap after the write,
							// unlike the hand-off path in SaveToFileStep.
							bitmap.recycle();
							Log.d("REPLACED", String.valueOf(uriRef.element));
							if (uriRef.element != null) {
								SaveImageActivity.this.onImageSaved();
							}
							runOnUiThread(new Runnable() {
								@Override
								public final void run() {
									dismissProgressDialog();
									if(uriRef.element == null) {
										new FailedDialog().show(getSupportFragmentManager(), null);
									}
								}
							});
						} catch (Throwable th) {
							throw rethrow(th);
						}
					}
				});
			}

			@Override
			public Unit invoke() {
				execute();
				return Unit.INSTANCE;
			}
		}

		this.requestStoragePermissions(new ReplaceImageTask());
	}

	@Override
	public void onBackup() {
		ReplaceWarningDialog warningDialog = new ReplaceWarningDialog();
		warningDialog.show(this.getSupportFragmentManager(), null);
	}

	/**
	 * The picked image comes back in onActivityResult under PICK_REQUEST_CODE.
	 */
	@Override
	public void onOpenCollections() {
		this.startActivityForResult(new Intent(this, CollectionsListActivity.class), PICK_REQUEST_CODE);
		this.overridePendingTransition(R.anim.bottom_slide_in, R.anim.empty);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores cancelled results, other request codes and results without data. The picked
		// image opens in the current theme's editor with the back flag set, so that editor's left
		// button shows back.
		if (resultCode == RESULT_OK && requestCode == PICK_REQUEST_CODE && data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				Intent intent = new Intent((Context)SaveImageActivity.this, AppUtilsKt.getCurrentTheme().getActivityClass());
				intent.setData(uri);
				intent.putExtra(IntentExtras.INSTANCE.getExtraHasBack(), true);
				SaveImageActivity.this.startActivity(intent);
			}
		}

	}

	protected final boolean isNewImage() {
		return this.newImage;
	}

	/**
	 * TIFF editing gives image/tiff. Otherwise the resolver's type is used, unless the image has
	 * EXIF, which forces image/jpeg; a missing type also falls back to image/jpeg. For example, a
	 * PNG without EXIF stays image/png, while the same Uri with EXIF yields image/jpeg.
	 */
	@Override
	public String getDefaultType() {
		String type = "image/jpeg";
		if (isTiff()) {
			type = "image/tiff";
		} else {
			Uri uri = getCurrentUri();
			type = uri != null ? (getContentResolver().getType(uri)) : null;
			if (!loadImageInfo().isEmpty()) {
				type = "image/jpeg";
			}
		}

		return type != null ? type : "image/jpeg";
	}

	protected abstract boolean isTiff();

	/**
	 * The left button. A new image with no unsaved edits leaves at once for the next one, as the
	 * import choice does. Otherwise the user gets a dialog first.
	 */
	public final void leftClicked(View view) {
		DialogFragment dialog;
		if (isNewImage()) {
			if (!hasUnsavedChanges()) {
				onImport();
				return;
			}
			dialog = ImportDialog.FACTORY.create();
		} else {
			dialog = new BackDialog();
		}
		dialog.show(getSupportFragmentManager(), null);
	}

	/**
	 * Back never leaves directly; BackDialog handles the choice.
	 */
	@Override
	public void onBackPressed() {
		BackDialog backDialog = new BackDialog();
		backDialog.show(this.getSupportFragmentManager(), null);
	}

	@Override
	public void onImport() {
		WhereToImportDialog.Companion.show(this);
	}

	/**
	 * The editor for the next image is chosen in WhereToImportDialog; the image comes from the
	 * albums.
	 */
	@Override
	public void onEditorTypeChosen() {
		onOpenCollections();
	}


	/**
	 * Moves on to importing once the save finishes, even if no Uri was produced.
	 */
	@Override
	public void onSaveAndImport() {
		saveToFileAndHandleUri(new UriCallback() {
			@Override
			public void onUriReady(Uri uri) {
				onImport();
			}
		}, true, true, false, null);
	}

	/**
	 * Saves to the gallery in the chosen format. A null Uri means the save failed.
	 */
	@Override
	public void onSaveToGallery(final ImageFormat format) {
		this.saveToFileAndHandleUri(new UriCallback() {
			@Override
			public void onUriReady(Uri oUri) {
				Uri imageUri = oUri;
				if(imageUri == null) {
					new FailedDialog().show(SaveImageActivity.this.getSupportFragmentManager(), null);
				}
			}
		}, true, true, false, format);
	}

	@Override
	public void onSaveTo(ImageFormat format) {
		openSaveDialog(format);
	}


	/**
	 * Does not save at once. The ReplaceSaveAction is queued and runs on the next refresh, and a
	 * second pick before then replaces the first.
	 */
	@Override
	public void onDocumentPicked(Uri uri, ImageFormat imageFormat) {
		Intrinsics.checkNotNullParameter(uri, "uri");
		pendingAction = new ReplaceSaveAction(this, uri, imageFormat);
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so any Throwable is thrown unchanged. Call sites write throw
		// rethrow(t) only so the compiler sees the branch end; a value is never returned.
		throw (T) thrown;
	}

	/**
	 * Receives the saved Uri on the UI thread, or null when nothing was written.
	 */
	interface UriCallback {
		void onUriReady(Uri uri);
	}

	public static final class Companion {
		private Companion() {

		}

		public Companion(DefaultConstructorMarker constructorMarker) {
			this();
		}
	}
}
