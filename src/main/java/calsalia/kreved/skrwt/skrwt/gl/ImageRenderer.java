/*
 * Draws an image on a GLSurfaceView through a crop editor and a lens-effect pass, and renders the
 * same scene offscreen into bitmaps for saving, sharing or a baked intermediate image called the
 * bank. Decoding runs on a one-thread executor, which then queues texture uploads onto the GL
 * thread with queueEvent; the loadingBank and loadingImage flags keep onDrawFrame from drawing
 * until those uploads finish. Two texture sets hold the source at full and at screen size, each
 * with a second slot for the lens output, and pingPong and usingBank choose among them.
 * onSurfaceCreated makes the textures and lens pass and starts loading, onSurfaceChanged creates
 * or updates the editor, and frames, saves and bank renders all rely on both. Effect values, the
 * bank flag and the image and bank Uris live in state delegates that StateOwner saves and
 * restores.
 */
package calsalia.kreved.skrwt.skrwt.gl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import calsalia.kreved.skrwt.skrwt.BitmapHolder;
import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.Range;
import calsalia.kreved.skrwt.skrwt.ToolHost;
import calsalia.kreved.skrwt.skrwt.dialog.AdvancedSavingSize;
import calsalia.kreved.skrwt.skrwt.dialog.ImageFormat;
import calsalia.kreved.skrwt.skrwt.exif2.TiffWriter;
import calsalia.kreved.skrwt.skrwt.exif2.RawDecoder;
import calsalia.kreved.skrwt.skrwt.gallery.ThumbnailCache;
import calsalia.kreved.skrwt.skrwt.exif.BitmapLoader;
import calsalia.kreved.skrwt.skrwt.exif.BitmapSize;
import calsalia.kreved.skrwt.skrwt.exif.ExifAttributes;
import calsalia.kreved.skrwt.skrwt.exif.ExifReader;
import calsalia.kreved.skrwt.skrwt.exif.GlMath;
import calsalia.kreved.skrwt.skrwt.util.ExifRotator;
import calsalia.kreved.skrwt.skrwt.util.GlTextureHelper;
import calsalia.kreved.skrwt.skrwt.util.ImageSaver;
import calsalia.kreved.skrwt.skrwt.util.ImageStore;
import calsalia.kreved.skrwt.skrwt.util.MemoryLimits;
import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import state.saver.core.NullableStateDelegate;
import state.saver.core.StateDelegate;
import state.saver.core.StateOwner;

import static calsalia.kreved.skrwt.skrwt.AppUtilsKt.logDebug;

public final class ImageRenderer implements GLSurfaceView.Renderer, StateOwner {
    /**
     * App-private file that holds the bank render; saveBankBitmap writes it and stores its Uri in
     * bankUriState, and loadImage reads it back through LoadBankTask.
     */
    private static final String bankFileName = "bank_image.png";
    /**
     * Size of each texture set: slot 0 receives the loaded image, slot 1 receives the lens pass
     * output and is what offscreen renders draw from.
     */
    private static final int textureCount = 2;
    private final Context context;
    private final GLSurfaceView surfaceView;
    private final int backgroundColor;
    /**
     * Set when the source came through RawDecoder or BitmapHolder reports a raw image; it makes
     * getMimeType answer image/tiff and lets an overwrite go through TiffWriter.
     */
    private boolean isTiff;
    /**
     * When true, display and lens output use the screen-sized texture set B instead of the
     * full-size set A.
     */
    private boolean pingPong;

    /**
     * True from construction; drawImage then shows the lens pass result instead of the source
     * texture.
     */
    private boolean useSecondaryOutput;
    /**
     * One thread, so tasks run in submission order: initBankTextures submits loadBank before
     * loadImage, and the bank decode always starts after the image decode has queued its upload.
     */
    private final ExecutorService executor;
    /**
     * Full-size bank render; bankTextureB holds its screen-sized copy and bankTextureC is the
     * colour target for renderBitmap.
     */
    private int bankTexture;
    private int bankTextureB;
    private int bankTextureC;
    private final int[] textureIdsA;
    private final int[] textureIdsB;
    /**
     * When true, getDisplayTextureId reads the bank textures and the editor ratio comes from the
     * bank, not from fullWidth and fullHeight.
     */
    private final StateDelegate usingBankState;
    private final StateDelegate vignetteState;
    private final StateDelegate lensCorrectionState;
    private final StateDelegate lensAlgorithmState;
    /**
     * Gate for updateFilter: set by every effect setter, requestRedraw and restoreState, and
     * cleared once the new parameters go to the lens pass.
     */
    private boolean needsRedraw;
    private final NullableStateDelegate imageUriState;
    private final NullableStateDelegate bankUriState;
    /**
     * Bundle from restoreState, held until initEditor builds the editor, handed over once, then
     * dropped.
     */
    private Bundle savedState;
    /**
     * Set from outside; while non-null and BitmapHolder holds a live bitmap, loadBank takes that
     * bitmap instead of decoding the image Uri.
     */
    private ExifAttributes exifData;
    /**
     * 4096 until onSurfaceCreated asks GL for the real limit.
     */
    private int maxTextureSize;
    /**
     * Size of the loaded bitmap after it is cut down to maxTextureSize, the size uploaded to
     * textureIdsA[0].
     */
    private int fullWidth;
    private int fullHeight;
    /**
     * Source size before downscaling; for RawDecoder output it is twice the decoded size.
     */
    private int rawWidth;
    private int rawHeight;
    /**
     * Width that computeTargetSize and renderBank start from: fullWidth after a load, the bank
     * width after a bank render or reload.
     */
    private int currentWidth;
    private LensEffectPass filter;
    private CropRenderer editor;
    private TransparencyListener transparencyListener;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * While either loading flag is true, onDrawFrame only clears the screen.
     */
    private boolean loadingBank;
    private boolean loadingImage;
    /**
     * Overwrite target; getOutputUri falls back to the image Uri when this is null.
     */
    private Uri outputUri;
    /**
     * Runs once, after the next frame that actually draws.
     */
    private Function0<Unit> pendingCallback;
    /**
     * Display height in pixels, used as the long-side cap for the screen-sized texture copies.
     */
    private final int screenHeight;

    @Override
    public void onDrawFrame(GL10 gl) {
        // Clearing first means a frame during loading still shows the background colour.
        clearScreen();
        if (loadingBank || loadingImage) {
            return;
        }
        // The crop bounds are checked against the bars before the image is drawn.
        notifyTransparency();
        drawImage();
        GLES20.glFlush();

        if (transparencyListener != null) {
            transparencyListener.onRenderComplete();
        }


        // The field is cleared before the call, so a callback that sets a new pending action keeps
        // it for the next frame, and no callback runs twice.
        if (pendingCallback != null) {
            Function0<Unit> localCallback = pendingCallback;
            pendingCallback = null;
            localCallback.invoke();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        String str = String.format("%dx%d", Arrays.copyOf(new Object[]{width, height}, 2));
        Log.d("SURFACE SIZE", str);
        surfaceWidth = width;
        surfaceHeight = height;
        GLES20.glViewport(0, 0, width, height);
        clearScreen();
        // After initEditor the editor exists, so the block below always runs on the same editor
        // that was just created or updated.
        initEditor();
        if (editor != null) {
            CropRenderer cropRenderer = editor;
            // Crop parameters follow the new surface size only when neither autocrop nor the
            // cropped view is on; in those modes the current crop is kept.
            if (!cropRenderer.isAutocropEnabled() && !cropRenderer.isShowCropped()) {
                cropRenderer.resetCropParams();
                CropRenderer.refreshOverlay$default(cropRenderer, false, 1, null);
            }
        }
    }

    /**
     * Creates the crop editor once; later calls only update its image ratio. Until the first load
     * finishes, fullWidth and fullHeight are 0 and the ratio is 0.0/0.0, which is NaN. loadBank
     * sets the ratio again after the upload, or LoadBankTask in bank mode.
     */
    private final void initEditor() {
        if (editor == null) {
            editor = new CropRenderer(
                    (double) fullWidth / (double) fullHeight,
                    new SurfaceSize() {
                        @Override
                        public float getWidth() {
                            return surfaceWidth;
                        }

                        @Override
                        public float getHeight() {
                            return surfaceHeight;
                        }

                        @Override
                        public float getAspectRatio() {
                            return SurfaceSize.DefaultImpls.getAspectRatio(this);
                        }
                    }
            );
            CropRenderer cropRenderer = editor;
            cropRenderer.setAutocropAndReset(true);
            // The tool provider is set only when the hosting context implements ToolHost.
            if (context instanceof ToolHost) {
                CropRenderer cropRenderer2 = editor;
                cropRenderer2.getOverlay().setToolProvider((ToolHost) context);
            }
            if (savedState != null) {
                CropRenderer cropRenderer3 = editor;
                Bundle bundle = savedState;
                cropRenderer3.restoreFromBundle(bundle);
            }
            savedState = null;
        } else if (!isUsingBank()) {
            CropRenderer cropRenderer5 = editor;
            cropRenderer5.setImageRatio((double) fullWidth / (double) fullHeight);
        }
        CropRenderer cropRenderer6 = editor;
        // initGl runs on every call, both after creation and when the editor already existed.
        cropRenderer6.initGl();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Replaces the 4096 placeholder before any size computation can use it.
        maxTextureSize = GlMath.INSTANCE.getMaxTextureSize();
        String str = String.format("Size: %d", Arrays.copyOf(new Object[]{maxTextureSize}, 1));
        Log.d("CREATED. MAX TEX SIZE", str);
        // Only a starting value; clearScreen sets the background colour again on every frame.
        GLES20.glClearColor(1.0f, 0.0f, 0, 0.0f);
        // Texture names exist before the loads start, because the queued uploads write into them.
        initBankTextures();
        // Created here so it exists before the first drawImage calls updateFilter.
        filter = new LensEffectPass();
        // Forces one lens pass on the first drawn frame.
        requestRedraw();
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    }

    private final void initBankTextures() {
        // A bank load already in progress keeps its textures; new names and a second load are not
        // started.
        if (loadingBank) {
            return;
        }
        int[] bankTextures = GlMath.INSTANCE.genTextureIds(3);
        bankTexture = bankTextures[0];
        bankTextureB = bankTextures[1];
        bankTextureC = bankTextures[2];
        int[] idsA = textureIdsA;
        int count = textureCount;
        GLES20.glGenTextures(count, idsA, 0);
        GLES20.glGenTextures(count, textureIdsB, 0);
        // loadBank queues its GL upload before LoadBankTask even starts, so in bank mode the bank
        // ratio and width set by LoadBankTask are the last ones applied.
        loadBank();
        loadImage();
        surfaceView.requestRender();
    }

    private final void loadImage() {
        Uri bankUri = getBankUri();
        if (bankUri != null && isUsingBank()) {
            // loadingImage stays true until LoadBankTask has uploaded the bank or found nothing to
            // load.
            loadingImage = true;
            executor.submit(new LoadBankTask(bankUri, this));
        }
    }

    /**
     * Writes the bank render to app-private storage as JPEG at quality 100, then recycles the
     * bitmap, so callers must finish with it first. The bank URI is cleared first and set again
     * only if compress did not throw. Errors opening or closing the file are rethrown unchecked.
     */
    private final void saveBankBitmap(Bitmap bitmap) {
        long time = System.currentTimeMillis();
        logDebug("Saving bank bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
        try (FileOutputStream fileOutputStream = context.openFileOutput(bankFileName, Context.MODE_PRIVATE)) {
            try {
                // Clearing the Uri first means that if compress throws, getBankUri stays null and
                // renderBank does not switch to bank mode.
                setBankUri(null);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                bitmap.recycle();
                setBankUri(Uri.fromFile(context.getFileStreamPath(bankFileName)));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } catch (IOException exception) {
            throw sneakyThrow(exception);
        }
        Log.d("SAVING TO BANK", "Elapsed: " + (System.currentTimeMillis() - time));
    }

    private final Bitmap downscaleBitmap(Bitmap bitmap) {
        int w, h;
        w = bitmap.getWidth();
        h = bitmap.getHeight();

        // Only a long side above screenHeight triggers scaling.
        if ((w > screenHeight) || (h > screenHeight)) {
            float num = (float) Math.max(w, h);
            float den = (float) screenHeight;
            float scale = num / den;

            Log.d("Scaled by", String.valueOf(scale));
            // The divisor is the truncated ratio: a 4000-pixel long side against a 2400-pixel
            // screen gives 1.67, divisor 1, no change; 5000 gives 2.08, divisor 2, so 2500 pixels,
            // which can still exceed the screen.
            int divisor = (int) scale;
            w /= divisor;
            h /= divisor;
        }

        // createScaledBitmap can return the source bitmap itself when the size is unchanged, which
        // is why callers check isRecycled before recycling the copy.
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * Fills in arguments whose bit is set in mask: bit 1 sets overwrite false, bit 2 sets shareQ
     * true, bit 4 sets share false, bit 8 sets the format to null; marker is ignored. The result
     * is saveImage's.
     */
    public static Uri requestBank$default(ImageRenderer imageRenderer, boolean overwrite, boolean shareQ, boolean share, ImageFormat imageFormat, int mask, Object marker) {
        if ((mask & 1) != 0) {
            overwrite = false;
        }
        if ((mask & 2) != 0) {
            shareQ = true;
        }
        if ((mask & 4) != 0) {
            share = false;
        }
        if ((mask & 8) != 0) {
            imageFormat = null;
        }
        return imageRenderer.saveImage(overwrite, shareQ, share, imageFormat);
    }

    /**
     * Picks one of three outcomes: overwrite the output Uri, save a new file (for sharing or to
     * Pictures), or save for sharing and keep the bitmap in BitmapHolder. In every branch a write
     * only happens when EXIF data resolves to non-null; otherwise the returned Uri stays null.
     */
    private final Uri saveResult(Bitmap bitmap, boolean shareQ, boolean share, boolean overW, ImageFormat format) {
        Uri uri = null;
        String mimeType = getMimeType();
        ExifAttributes exif = resolveExifData();
        // The EXIF size tags are set to the rendered bitmap, which can differ from the source's
        // recorded size.
        if (exif != null) {exif.put("ImageWidth", String.valueOf(bitmap.getWidth()));}
        if (exif != null) {exif.put("ImageLength", String.valueOf(bitmap.getHeight()));}
        if (overW) {
            // With no output Uri and no image Uri an overwrite returns null.
            if (getOutputUri() == null) {
                uri = null;
            } else {
                if (isTiff && exif != null) {
                    logDebug("REPLACE URI " + getOutputUri());
                    try (OutputStream outputStream = context.getContentResolver().openOutputStream(getOutputUri())) {
                        if (outputStream != null) {TiffWriter.instance.writeImage(bitmap, outputStream, exif);}
                    } catch (IOException exception) {
                        throw sneakyThrow(exception);
                    }
                    uri = getOutputUri();
                } else {
                    // ImageStore gives null when the target cannot be written; the caller then
                    // reports the failure.
                    if (exif != null) {uri = ImageStore.INSTANCE.writeImageToUri(bitmap, getOutputUri(), exif);}
                }
                // After either overwrite path the target's cached thumbnail is dropped and the
                // media scanner is told about the file.
                ThumbnailCache.INSTANCE.clearCache(getOutputUri());
                ImageSaver.INSTANCE.notifyMediaScanner(getOutputUri());
            }
        } else if (shareQ) {
            if (share) {
                if (exif != null) {uri = ImageSaver.INSTANCE.saveForSharing(bitmap, mimeType, "SKRWT", isTiff, exif);}
            } else {
                if (exif != null) {uri = ImageSaver.INSTANCE.saveToPictures(bitmap, mimeType, "SKRWT", isTiff, exif, format);}
            }
        } else {
            if (exif != null) {uri = ImageSaver.INSTANCE.saveForSharing(bitmap, mimeType, "SKRWT", isTiff, exif);}
            // The rendered bitmap, the raw source size and the raw flag are kept in BitmapHolder;
            // a later loadBank with exifData set picks them up instead of decoding the Uri.
            BitmapHolder.INSTANCE.setBitmap(bitmap);
            BitmapHolder.INSTANCE.setBitmapWidth(rawWidth);
            BitmapHolder.INSTANCE.setBitmapHeight(rawHeight);
            BitmapHolder.INSTANCE.setRaw(isTiff);
        }
        return uri;
    }

    private final Bitmap renderBitmap(boolean forEditing, AdvancedSavingSize savingSize) {
        AdvancedSavingSize size;
        int width, height;

        // Without an explicit size, forEditing decides whether computeTargetSize uses the editing
        // or the normal memory limit.
        if (savingSize == null) {
            size = computeTargetSize(forEditing);
        } else {
            size = savingSize;
        }
        width = size.getWidth();
        height = size.getHeight();
        // The zero check runs before the editor transform is changed or a framebuffer is bound, so
        // there is nothing to undo.
        if (width * height == 0) {
            logDebug("WIDTH OR HEIGHT IS 0 SOMEHOW");
            return null;
        }
        CropRenderer cropRenderer = editor;
        // The screen transform is saved here and restored after the read-back below.
        cropRenderer.saveTransform();
        CropRenderer cropRenderer2 = editor;
        // Full-size geometry for the render; the matching refreshTransform(false) comes after
        // restoreTransform.
        cropRenderer2.refreshTransform(true);
        CropRenderer cropRenderer3 = editor;
        // Zoom is cleared and the offset set to the target size so the crop fills the whole
        // framebuffer.
        cropRenderer3.resetZoom();
        CropRenderer cropRenderer4 = editor;
        cropRenderer4.setOffset(width, height);

        String format = String.format("w: %d h: %d", Arrays.copyOf(new Object[]{width, height}, 2));
        Log.d("BITMAP TEXTURE", format);

        GlTextureHelper glTextureHelper = GlTextureHelper.INSTANCE;
        // A new framebuffer gets bankTextureC as its colour target; allocateTexture takes height
        // before width.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, glTextureHelper.createFramebuffer());
        glTextureHelper.configureTexture(bankTextureC);
        glTextureHelper.allocateTexture(height, width);
        glTextureHelper.attachTexture(bankTextureC);
        GLES20.glViewport(0, 0, width, height);
        // Renders clear to opaque white, unlike the screen's background colour.
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);

        Bitmap bitmap = renderToBitmap(width, height);
        if (bitmap == null) {
            return null;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // The raw-size reduction applies only to final saves without an explicit size, when the
        // raw size is known and fits the texture limit.
        if (rawHeight > 0 && rawWidth > 0 && !forEditing && !isLargeImage() && savingSize == null) {
            bitmap = BitmapLoader.INSTANCE.scaleDownBitmap(bitmap, rawWidth, rawHeight);
        }

        CropRenderer cropRenderer5 = editor;
        cropRenderer5.restoreTransform();
        // Back to the screen geometry, as the older renderer did after a save (the render's
        // full-size crop bounds would otherwise stay and the next save's size turns negative).
        cropRenderer5.refreshTransform(false);
        CropRenderer cropRenderer6 = editor;
        CropRenderer.refreshOverlay$default(cropRenderer6, false, 1, null);
        return bitmap;
    }

    private final boolean isLargeImage() {
        // When true, renderToBitmap uses its four-quadrant path, whose output is larger than the
        // requested size.
        return rawHeight > maxTextureSize || rawWidth > maxTextureSize;
    }

    /**
     * Renders the current crop and effects into bankTexture, keeps a screen copy in bankTextureB,
     * writes the render to the bank file and, if that worked, switches the renderer to the bank.
     * Runs GL calls, so it needs the GL thread with the editor already created.
     */
    private final void renderBank() {
        int width, height, byteCount;
        double factor;

        width = currentWidth;
        float widthF = width;
        // Height follows from the editor's aspect ratio, so the render keeps the crop's shape.
        height = (int) (widthF / getEditor().getAspectRatio());

        // A landscape width over the limit is capped with the ratio kept: width 6000 at ratio 1.5
        // gives height 4000, so width 4096 and height 4000 times 4096/6000, which is 2730.
        if ((width > Math.max(height, maxTextureSize))) {
            width = maxTextureSize;
            height = (int) (height * (width / widthF));
        } else if (height > Math.max(width, maxTextureSize)) {
            width = (int) (widthF * ((float) maxTextureSize / height));
            height = maxTextureSize;
        }
        int memoryLimit;
        memoryLimit = MemoryLimits.INSTANCE.getNormalLimit();
        byteCount = width * height * 4;

        // Same whole-divisor cut as computeTargetSize: 4096x2730 is 44,728,320 bytes; against a
        // limit of 16,777,216 the factor is about 1.63, rounded up to 2, giving 2048x1365.
        if (byteCount > memoryLimit) {
            factor = (byteCount / (double) memoryLimit);
            factor = Math.sqrt(factor);
            int divisor = (int) Math.ceil(factor);
            Log.d("SCALED TO FIT MEM", String.valueOf(factor));
            width /= divisor;
            height /= divisor;
        }
        String format = String.format("%dx%d", Arrays.copyOf(new Object[]{width, height}, 2));
        Log.d("NEW SIZE", format);
        // Zoom cleared and offset set to the bank size so the crop fills the framebuffer.
        getEditor().resetZoom();
        editor.setOffset(width, height);
        String str2 = String.format("w: %d h: %d", Arrays.copyOf(new Object[]{width, height}, 2));
        Log.d("BANK TEXTURE", str2);
        GlTextureHelper glTextureHelper = GlTextureHelper.INSTANCE;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, glTextureHelper.createFramebuffer());
        glTextureHelper.configureTexture(bankTexture);
        glTextureHelper.allocateTexture(height, width);
        glTextureHelper.attachTexture(bankTexture);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        // This check comes after the framebuffer is bound, so it unbinds before returning.
        if (width * height == 0) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            logDebug("WIDTH OR HEIGHT IS 0 SOMEHOW");
            return;
        }
        Bitmap bitmap = renderToBitmap(width, height);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        if (bitmap != null) {
            // The screen copy is uploaded before saveBankBitmap, which recycles the full bitmap;
            // if downscaleBitmap returned the same object, the recycled check below skips a second
            // recycle.
            Bitmap downscaledBitmap = downscaleBitmap(bitmap);

            glTextureHelper.uploadBitmapToTexture(downscaledBitmap, bankTextureB);

            saveBankBitmap(bitmap);

            if (!downscaledBitmap.isRecycled()) {
                downscaledBitmap.recycle();
            }
            // A non-null bank Uri means the JPEG was written, and only then does the renderer
            // switch to bank mode.
            if (getBankUri() != null) {
                setUsingBank(true);
                // The bank was drawn from the lens output, and vignette and lens correction are
                // set to 0.5 for further editing.
                resetCenter();
                // The bank's own size becomes the editor's ratio and the base width for later
                // renders.
                getEditor().setImageRatio((double) width / (double) height);
                currentWidth = width;
            }
        }
    }

    // Images larger than the maximum texture size are rendered in four zoomed quadrants and stitched together.
    private final Bitmap renderToBitmap(int width, int height) {
        BitmapHolder.INSTANCE.clearBitmap();
        Bitmap res = null;
        if (isLargeImage()) {

            // scale is the larger of the long-side and short-side ratios of raw to target, capped
            // at 2. Raw 8000x6000 for target 4096x3072 gives 8000/4096 and 6000/3072, both
            // 1.953125, so each quadrant is 4000x3000 and the result 8000x6000.
            float scale = Math.min(2.0f,
                    Math.max(
                            Math.max(rawWidth, rawHeight) / (float) Math.max(width, height),
                            Math.min(rawWidth, rawHeight) / (float) Math.min(width, height)
                    )
            );
            logDebug("Result factor " + scale);
            int quadWidth = (int) (width * scale * 0.5);
            int quadHeight = (int) (height * scale * 0.5);
            int[] allPixels = new int[4 * quadWidth * quadHeight];

            // Each draw scales the frame by scale and shifts it by scale-1 on both axes, with the
            // signs choosing which corner of the enlarged frame lands in the region read next.
            getEditor().draw(textureIdsA[1], true, new Matrix() {
                {setScale(scale, scale); postTranslate(-(scale - 1), -(scale - 1));}
            });
            // The flush comes before each read so the draw has been submitted when its pixels are
            // read.
            GLES20.glFlush();


            GlTextureHelper glTextureHelper = GlTextureHelper.INSTANCE;

            // Reads are quadWidth by quadHeight and sit at either edge of the target; since scale
            // is at most 2 they fit inside it.
            int restWidth = width - quadWidth;
            int restHeight = height - quadHeight;
            // A null output buffer makes readPixels allocate one. The returned array is reused as the
            // buffer for the next three reads.
            int[] portion = glTextureHelper.readPixels(quadWidth, quadHeight, restWidth, restHeight, null);
            glTextureHelper.copyToLowerOdd(portion, allPixels, quadHeight, quadWidth);


            getEditor().draw(textureIdsA[1], true, new Matrix() {
                {setScale(scale, scale); postTranslate(scale - 1, -(scale - 1));}
            });
            GLES20.glFlush();

            glTextureHelper.readPixels(quadWidth, quadHeight, 0, restHeight, portion);
            glTextureHelper.copyToLowerEven(portion, allPixels, quadHeight, quadWidth);

            getEditor().draw(textureIdsA[1], true, new Matrix() {
                {setScale(scale, scale); postTranslate(-(scale - 1), scale - 1);}
            });
            GLES20.glFlush();

            glTextureHelper.readPixels(quadWidth, quadHeight, restWidth, 0, portion);
            glTextureHelper.copyToUpperOdd(portion, allPixels, quadHeight, quadWidth);

            getEditor().draw(textureIdsA[1], true, new Matrix() {
                {setScale(scale, scale); postTranslate((scale - 1), scale - 1);}
            });
            GLES20.glFlush();

            glTextureHelper.readPixels(quadWidth, quadHeight, 0, 0, portion);
            glTextureHelper.copyToUpperEven(portion, allPixels, quadHeight, quadWidth);

            // The stitched bitmap is twice a quadrant in each direction, so its size follows scale
            // rather than the requested width and height.
            res = Bitmap.createBitmap(allPixels, 2* quadWidth,2* quadHeight, Bitmap.Config.ARGB_8888);
        }

        CropRenderer cropRenderer = getEditor();
        // A plain full-frame draw at the target size happens in both cases; only the non-large
        // branch reads it back.
        CropRenderer.draw$default(cropRenderer, textureIdsA[1],true, null, 4, null);

        if (!isLargeImage()){
            // Offsets 0 and a null buffer read the whole target into a new array.
            res = Bitmap.createBitmap(GlTextureHelper.INSTANCE.readPixels(width, height, 0, 0, null),
                    width, height, Bitmap.Config.ARGB_8888);
        }

        return res;
    }

    private final void drawImage() {
        // With secondary output the lens pass runs first if needed and its result is drawn;
        // otherwise the source texture is drawn directly.
        if (useSecondaryOutput) {
            updateFilter();
            // The viewport goes back to the surface because offscreen renders leave their own size
            // set.
            GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
            CropRenderer.draw$default(getEditor(), getSecondaryTextureId(), false, null, 4, null);
        } else {
            CropRenderer.draw$default(getEditor(), getDisplayTextureId(), false, null, 4, null);
        }
    }

    private final void clearScreen() {
        // Channels become GL floats: a channel value of 32 gives 32/255, about 0.125. Alpha is
        // always 1.
        GLES20.glClearColor(
                Color.red(backgroundColor) / 255.0f,
                Color.green(backgroundColor) / 255.0f,
                Color.blue(backgroundColor) / 255.0f,
                1.0f
        );
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    private final int getDisplayTextureId() {
        // Four sources: the full or screen-sized bank, or the full or screen-sized loaded image,
        // chosen by usingBank and pingPong.
        return isUsingBank() ?
                (pingPong ? bankTextureB : bankTexture)
                : (pingPong ? textureIdsB[0] : textureIdsA[0]);
    }

    private final int getSecondaryTextureId() {
        if (pingPong) {
            return textureIdsB[1];
        } else {
            return textureIdsA[1];
        }
    }

    private final void updateFilter() {
        // Without a change the lens output texture keeps its last result.
        if (!needsRedraw) {
            return;
        }

        filter.setVignette(getVignetteValue());
        filter.setLens(getLensCorrectionValue());
        filter.setAlgorithm(getLensAlgorithm());
        // Cleared before rendering, so only a later setter or requestRedraw triggers the next
        // pass.
        this.needsRedraw = false;

        int w = fullWidth;
        int h = fullHeight;
        // In pingPong mode the source is the screen-sized copy, so the size is cut with the same
        // truncated divisor as downscaleBitmap: 5000x3000 on a 2400-pixel screen gives 2.08,
        // divisor 2, 2500x1500.
        if (pingPong) {
            if (w > screenHeight || h > screenHeight) {
                float scale = (float) Math.max(w, h) / (float) screenHeight;
                w /= (int) scale;
                h /= (int) scale;
            }
        }
        // Reads the display texture and writes the result into the secondary slot of the same set.
        filter.renderTo(getDisplayTextureId(), w, h, getSecondaryTextureId());
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
    }

    public final void setUsingBank(boolean usingBank) {
        // Each state accessor passes its own entry of delegatedProperties; the index must match
        // the order built in the static block.
        usingBankState.setValue(this, delegatedProperties[0], usingBank);
    }

    public final boolean isUsingBank() {
        return (Boolean) usingBankState.getValue(this, delegatedProperties[0]);
    }

    private final float getVignetteValue() {
        return ((Number) vignetteState.getValue(this, delegatedProperties[1])).floatValue();
    }

    private final void setVignetteState(float value) {
        vignetteState.setValue(this, delegatedProperties[1], (float) value);
    }

    /**
     * Storing the value and requesting a redraw makes the next drawImage rerun the lens pass.
     */
    public final void setVignette(float value) {
        setVignetteState(value);
        requestRedraw();
    }

    private final float getLensCorrectionValue() {
        return ((Number) lensCorrectionState.getValue(this, delegatedProperties[2])).floatValue();
    }

    private final void setLensCorrectionState(float value) {
        lensCorrectionState.setValue(this, delegatedProperties[2], (float) value);
    }

    public final void setLensCorrection(float value) {
        setLensCorrectionState(value);
        requestRedraw();
    }

    public final int getLensAlgorithm() {
        return ((Number) lensAlgorithmState.getValue(this, delegatedProperties[3])).intValue();
    }

    public final void setLensAlgorithmState(int intValue) {
        lensAlgorithmState.setValue(this, delegatedProperties[3], (int) intValue);
    }

    public final void setLensAlgorithm(int algorithm) {
        setLensAlgorithmState(algorithm);
        requestRedraw();
    }

    /**
     * Both effect values go to 0.5 through the setters, so the lens pass reruns.
     */
    public final void resetCenter() {
        setVignette(0.5f);
        setLensCorrection(0.5f);
    }

    /**
     * Reports whether the crop's maximum Y passes surface height minus the top bar's height, and
     * whether its minimum Y is under the bottom bar.
     */
    private final void notifyTransparency() {
        TransparencyListener listener = transparencyListener;
        if (listener != null) {
            float maxCropY = editor.getMaxCropY();
            float minCropY = editor.getMinCropY();
            listener.updateTransparency(
                    maxCropY > surfaceHeight - Range.getTopBarHeight(),
                    minCropY < Range.getBottomBarHeight());
        }
    }

    public final void setTransparencyListener(TransparencyListener transparencyHandler) {
        transparencyListener = transparencyHandler;
    }

    /**
     * Leaves bank mode and returns width and ratio to the loaded image; the bank file and its Uri
     * are kept, so loadImage can still reload it while the bank flag is set.
     */
    public final void resetScale() {
        setUsingBank(false);
        currentWidth = fullWidth;
        getEditor().setImageRatio((double) fullWidth / fullHeight);
        requestRedraw();
    }

    private final void loadBank() {
        // Set before submitting so frames draw nothing until the upload below clears it.
        loadingBank = true;
        executor.submit(
                new Runnable() {
                    @Override
                    public final void run() {
                        boolean native1 = false;
                        Bitmap loadBitmap = null;
                        boolean fromHolder = false;
                        // The held bitmap is used only while exifData is set and the bitmap is not
                        // recycled; its raw size and raw flag replace the values from any earlier
                        // load.
                        if (exifData != null && BitmapHolder.INSTANCE.getBitmap() != null) {
                            Bitmap bm = BitmapHolder.INSTANCE.getBitmap();
                            if (!bm.isRecycled()) {
                                Bitmap bm2 = BitmapHolder.INSTANCE.getBitmap();
                                Bitmap bmSmall = ImageSaver.INSTANCE.downscale(bm2, maxTextureSize);
                                rawWidth = BitmapHolder.INSTANCE.getBitmapWidth();
                                rawHeight = BitmapHolder.INSTANCE.getBitmapHeight();
                                isTiff = BitmapHolder.INSTANCE.isRaw();

                                loadBitmap = bmSmall;
                                fromHolder = true;
                            }
                        }
                        if (!fromHolder) {
                            Uri uri = getImageUri();
                            if (uri != null) {
                                BitmapLoader bitmapLoader = BitmapLoader.INSTANCE;
                                // Bounds are read without decoding the pixels; zero or negative
                                // bounds send the Uri to RawDecoder instead.
                                BitmapSize bitmapSize = bitmapLoader.readBounds(uri);
                                int width = bitmapSize.getWidth();
                                int height = bitmapSize.getHeight();
                                rawWidth = width;
                                rawHeight = height;
                                Bitmap bitmap = null;
                                if (rawWidth <= 0 || rawHeight <= 0) {
                                    Bitmap bm = RawDecoder.decodeUri(uri);
                                    if (bm != null) {
                                        native1 = true;
                                        isTiff = true;
                                        // Raw size is taken as twice the decoded size: a decoded
                                        // 3000x2000 image is recorded as 6000x4000.
                                        rawHeight = bm.getHeight() * 2;
                                        rawWidth = bm.getWidth() * 2;
                                        logDebug("raw resolution: " + rawWidth + " x " + rawHeight);
                                    }
                                    bitmap = bm;
                                } else {
                                    bitmap = bitmapLoader.loadWithinMemory(uri);
                                }
                                // On failure the flag is cleared and a frame requested, so drawing
                                // resumes with whatever the textures already hold.
                                if (bitmap == null) {
                                    loadingBank = false;
                                    surfaceView.requestRender();
                                    return;
                                }

                                String format1 = String.format("decoded %dx%d", Arrays.copyOf(new Object[]{rawWidth, rawHeight}, 2));
                                Log.d("BITMAP", format1);

                                // The bitmap is cut to the texture limit, then turned by the Uri's
                                // EXIF orientation unless RawDecoder produced it.
                                Bitmap bmSmall = ImageSaver.INSTANCE.downscale(bitmap, maxTextureSize);
                                if (!native1) {
                                    bmSmall = ExifRotator.INSTANCE.rotateBitmapFromUri(uri, bmSmall);
                                }
                                loadBitmap = bmSmall;
                            }
                        }

                        if (loadBitmap != null) {
                            final Bitmap loaded = loadBitmap;
                            // Sizes are set on the executor thread before the upload is queued,
                            // and currentWidth follows the new image.
                            fullWidth = loaded.getWidth();
                            currentWidth = fullWidth;
                            fullHeight = loaded.getHeight();
                            // Texture uploads must run on the GL thread, so they are queued onto
                            // the surface view.
                            surfaceView.queueEvent(new Runnable() {
                                @Override
                                public final void run() {
                                    Bitmap bm = downscaleBitmap(loaded);
                                    GlTextureHelper glTextureHelper = GlTextureHelper.INSTANCE;
                                    // Slot 0 of set A gets the full image, slot 0 of set B the
                                    // screen-sized copy.
                                    glTextureHelper.uploadBitmapToTexture(loaded, textureIdsA[0]);
                                    glTextureHelper.uploadBitmapToTexture(bm, textureIdsB[0]);

                                    loaded.recycle();
                                    // The recycled check covers a screen copy that is the same
                                    // object as the loaded bitmap.
                                    if (!bm.isRecycled()) {
                                        bm.recycle();
                                    }

                                    loadingBank = false;
                                    // In bank mode the bank keeps its ratio.
                                    if (!isUsingBank()) {
                                        CropRenderer cropRenderer = getEditor();
                                        double aspectRatio = (double) fullWidth / fullHeight;
                                        cropRenderer.setImageRatio(aspectRatio);
                                    }
                                    surfaceView.requestRender();
                                }
                            });
                        } else {
                            // With nothing to load, drawing resumes without an upload.
                            loadingBank = false;
                            surfaceView.requestRender();
                        }
                    }
                }
        );
    }

    @Override
    public void saveState(Bundle outState) {
        // The state delegates created in the constructor are saved through StateOwner's default.
        StateOwner.DefaultImpls.saveState(this, outState);
    }

    @Override
    public <T> NullableStateDelegate<T> nullableState(T inputContent) {
        return StateOwner.DefaultImpls.nullableState(this, inputContent);
    }

    @Override
    public String getStateId() {return StateOwner.DefaultImpls.getStateId(this);}

    @Override
    public <T> StateDelegate<T> createState(T value) {
        return StateOwner.DefaultImpls.createState(this, value);
    }

    public final void setImageUri(Uri uri) {
        imageUriState.setValue(this, delegatedProperties[4], uri);
    }

    private final Uri getBankUri() {
        return (Uri) bankUriState.getValue(this, delegatedProperties[5]);
    }

    private final void setBankUri(Uri uri) {
        bankUriState.setValue(this, delegatedProperties[5], uri);
    }

    @Override
    public final void restoreState(Bundle bundle) {
        StateOwner.DefaultImpls.restoreState(this, bundle);
        needsRedraw = true;
        savedState = bundle;
    }

    /**
     * Returns exifData when set. Otherwise, with an image Uri it parses EXIF from a fresh stream,
     * closing it afterwards, and gives null when no stream opens; with no Uri it gives an empty
     * ExifAttributes. A parsed result is not stored, so each call reads the stream again.
     */
    public final ExifAttributes resolveExifData() {
        ExifAttributes exifAttributes = exifData;
        if (exifAttributes == null) {
            if (ViewUtilsKt.isNotNull(getImageUri())) {
                Uri imageUri = getImageUri();
                if (imageUri != null) {
                    InputStream inputStream = ViewUtilsKt.openInputStream(imageUri);
                    if (inputStream != null) {
                        try {
                            return ExifReader.INSTANCE.parse(inputStream);
                        } finally {
                            try {
                                inputStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
                exifAttributes = null;
            } else {
                exifAttributes = new ExifAttributes();
            }
        }
        return exifAttributes;
    }

    public final Uri getImageUri() {
        return (Uri) imageUriState.getValue(this, delegatedProperties[4]);
    }

    public final Uri getOutputUri() {
        // Overwrites go to outputUri when set, else back to the source Uri.
        return outputUri == null ? getImageUri() : outputUri;
    }

    public final void setOutputUri(Uri uri) {
        outputUri = uri;
    }

    public final CropRenderer getEditor() {
        return editor;
    }

    /**
     * Target size for offscreen renders. An oversized long side is capped at maxTextureSize with
     * the ratio kept. The size is then cut by a whole divisor when 4 bytes per pixel exceed the
     * memory limit. For example, 4096x4096 is 67,108,864 bytes; against a limit of 16,777,216 the
     * factor is 2, giving 2048x2048. A factor between 1 and 2 rounds up to 2.
     */
    public final AdvancedSavingSize computeTargetSize(boolean forEditing) {
        int width = currentWidth;
        float widthF = width;
        int height = (int) (widthF / editor.getAspectRatio());
        if (width > Math.max(height, maxTextureSize)) {
            width = maxTextureSize;
            height = (int) (height * (width / widthF));
        } else if (height > Math.max(width, maxTextureSize)) {
            int limit = maxTextureSize;
            width = (int) (widthF * ((float) limit / height));
            height = limit;
        }
        int memoryLimit;
        // Renders for editing use a separate memory limit from final saves.
        if (forEditing) {
            memoryLimit = MemoryLimits.INSTANCE.getEditingLimit();
        } else {
            memoryLimit = MemoryLimits.INSTANCE.getNormalLimit();
        }
        int byteCount = width * height * 4;
        if (byteCount > memoryLimit) {
            double factor = Math.sqrt((double) byteCount / memoryLimit);
            Log.d("SCALED TO FIT MEM", String.valueOf(factor));
            int divisor = (int) Math.ceil(factor);
            width /= divisor;
            height /= divisor;
        }
        return new AdvancedSavingSize(width, height);
    }

    public final String getMimeType() {
        // TIFF wins first; otherwise any non-empty EXIF forces image/jpeg over the resolver's
        // type, so a PNG Uri with no EXIF keeps the resolver's type but one with EXIF entries
        // becomes image/jpeg. With no type at all the answer is image/jpeg.
        if (isTiff) {
            return "image/tiff";
        }
        String type = null;
        Uri imageUri = getImageUri();
        if (imageUri != null) {
            type = context.getContentResolver().getType(imageUri);
        }
        ExifAttributes exif = resolveExifData();
        if (exif != null && !exif.isEmpty()) {
            type = "image/jpeg";
        }
        return type != null ? type : "image/jpeg";
    }

    public final void setSecondaryOutput(boolean enabled) {
        useSecondaryOutput = enabled;
    }

    public final void invalidate() {
        requestRedraw();
    }

    public final void enablePingPong() {
        // Switching sets changes the lens pass input, so a redraw is requested.
        pingPong = true;
        requestRedraw();
    }

    public final void disablePingPong() {
        pingPong = false;
        requestRedraw();
    }

    public final void requestRedraw() {
        needsRedraw = true;
    }

    public final void saveEditorState(Bundle bundle) {
        // The state delegates and the editor's crop state go into the same bundle; restoreState
        // later passes that bundle on to the editor.
        saveState(bundle);
        if (editor != null) {
            CropRenderer cropRenderer = editor;
            cropRenderer.saveToBundle(bundle);
        }
    }

    public static final Companion Companion = new Companion(null);

    public ImageRenderer(Context context, GLSurfaceView mSurfaceView) {
        this.context = context;
        this.surfaceView = mSurfaceView;
        // Background colour read once from resources; clearScreen uses it on every frame.
        this.backgroundColor = ContextCompat.getColor(context, R.color.backgroundColor);
        this.useSecondaryOutput = true;
        this.executor = Executors.newSingleThreadExecutor();
        this.textureIdsA = new int[textureCount];
        this.textureIdsB = new int[textureCount];
        // Delegates start as: not in bank mode, vignette and lens correction 0, algorithm 0, no
        // image or bank Uri.
        this.usingBankState = this.createState(false);
        this.vignetteState = this.createState(0.0f);
        this.lensCorrectionState = this.createState(0.0f);
        this.lensAlgorithmState = this.createState(0);
        this.needsRedraw = true;
        this.imageUriState = nullableState(null);
        this.bankUriState = nullableState(null);
        // Placeholder texture limit until onSurfaceCreated.
        this.maxTextureSize = 4096;
        Resources resources = context.getResources();
        this.screenHeight = resources.getDisplayMetrics().heightPixels;
    }

    /**
     * Static accessors expose private fields and downscaleBitmap to code outside the class;
     * LoadBankTask uses them for the surface view, bank textures, current width and loading flag.
     */
    public static final int access$getBankTextureB$p(ImageRenderer $this) {
        return $this.bankTextureB;
    }

    public static final void access$setFullHeight$p(ImageRenderer $this, int i) {
        $this.fullHeight = i;
    }

    public static final int access$getSurfaceHeight$p(ImageRenderer $this) {
        return $this.surfaceHeight;
    }

    public static final void access$setLoadingBank$p(ImageRenderer $this, boolean value) {
        $this.loadingBank = value;
    }

    public static final void access$setTiff$p(ImageRenderer $this, boolean value) {
        $this.isTiff = value;
    }

    public static final ExifAttributes access$getExifData$p(ImageRenderer $this) {
        return $this.exifData;
    }

    public static final int access$getSurfaceWidth$p(ImageRenderer $this) {
        return $this.surfaceWidth;
    }

    public static final void access$setCurrentWidth$p(ImageRenderer $this, int i) {
        $this.currentWidth = i;
    }

    public static final int access$getMaxTextureSize$p(ImageRenderer $this) {
        return $this.maxTextureSize;
    }

    public static final void access$setLoadingImage$p(ImageRenderer $this, boolean value) {
        $this.loadingImage = value;
    }

    public static final int access$getRawWidth$p(ImageRenderer $this) {
        return $this.rawWidth;
    }

    public static final int access$getRawHeight$p(ImageRenderer $this) {
        return $this.rawHeight;
    }

    public static final void access$setRawWidth$p(ImageRenderer $this, int i) {
        $this.rawWidth = i;
    }

    public static final void access$setRawHeight$p(ImageRenderer $this, int i) {
        $this.rawHeight = i;
    }

    public static final int access$getFullWidth$p(ImageRenderer $this) {
        return $this.fullWidth;
    }

    public static final int access$getFullHeight$p(ImageRenderer $this) {
        return $this.fullHeight;
    }

    public static final int access$getBankTexture$p(ImageRenderer $this) {
        return $this.bankTexture;
    }

    public static final GLSurfaceView access$getSurfaceView$p(ImageRenderer $this) {
        return $this.surfaceView;
    }

    public static final void access$setFullWidth$p(ImageRenderer $this, int i) {
        $this.fullWidth = i;
    }

    /**
     * Gives LoadBankTask the same screen-size reduction as downscaleBitmap.
     */
    public static final Bitmap access$scaleToScreenOf(ImageRenderer $this, Bitmap bitmap) {
        return $this.downscaleBitmap(bitmap);
    }

    public static final int[] access$getTextureIdsB$p(ImageRenderer $this) {
        return $this.textureIdsB;
    }

    public static final int[] access$getTextureIdsA$p(ImageRenderer $this) {
        return $this.textureIdsA;
    }

    public interface TransparencyListener {
        /**
         * notifyTransparency passes the top-bar test as the first argument and the bottom-bar test
         * as the second.
         */
        void updateTransparency(boolean bottom, boolean side);

        /**
         * Called after each drawn frame, never on frames skipped while loading.
         */
        void onRenderComplete();
    }

    /**
     * Entries in order: bank flag, vignette, lens correction, lens algorithm, image Uri, bank Uri;
     * the accessors index them 0 to 5.
     */
    static final KProperty[] delegatedProperties;

    public final void setPendingAction(Function0<Unit> onComplete) {
        // The action runs on the GL thread after the next frame that draws; while loading it
        // waits.
        this.pendingCallback = onComplete;
    }

    public final void setExifData(ExifAttributes attrs) {
        // Besides supplying EXIF for saving, a non-null value lets loadBank reuse BitmapHolder's
        // bitmap.
        this.exifData = attrs;
    }

    public final void renderBankAndFinish() {
        // Switches to full-size geometry, bakes the bank, then clears crop and editor state so
        // editing continues on the bank with a fresh crop. It issues GL calls, so it needs the GL
        // thread.
        CropRenderer cropRenderer = editor;
        cropRenderer.refreshTransform(true);
        renderBank();
        CropRenderer cropRenderer2 = editor;
        cropRenderer2.resetCropParams();
        CropRenderer cropRenderer3 = editor;
        cropRenderer3.resetAll();
    }

    public final Uri saveImage(boolean overwrite, boolean save, boolean share, ImageFormat imageFormat) {
        // Only the share-and-hold branch of saveResult, with neither overwrite nor save, renders
        // with the editing memory limit; save is passed on as saveResult's shareQ.
        Bitmap bitmap = renderBitmap(!overwrite && !save, null);
        return bitmap != null ? saveResult(bitmap, save, share, overwrite, imageFormat) : null;
    }

    public final boolean exportTo(Uri uri, ImageFormat imageFormat) {
        // Always renders with the normal memory limit; the result is true only when saveToUri
        // returns a Uri, and null EXIF or a failed render give false.
        Bitmap bitmap = renderBitmap(false, null);
        if (bitmap != null) {
            String mimeType = getMimeType();
            ExifAttributes exif = resolveExifData();
            return ViewUtilsKt.isNotNull(exif != null
                    ? ImageSaver.INSTANCE.saveToUri(bitmap, mimeType, uri, isTiff, exif, imageFormat) : null);
        }
        return false;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The thrown type is inferred at each call site, so the checked exception needs no throws
        // clause; the RuntimeException return type lets callers write throw before the call.
        throw (T) throwable;
    }

    static {
        // References are built in the order the accessors index them, and their names stay as
        // written.
        MutablePropertyReference1Impl property0 = new MutablePropertyReference1Impl(ImageRenderer.class, "isUsingBank", "isUsingBank()Z", 0);
        KProperty usingBankProperty = Reflection.mutableProperty1(property0);

        MutablePropertyReference1Impl property1 = new MutablePropertyReference1Impl(ImageRenderer.class, "mVignetteValue", "getMVignetteValue()F", 0);
        KProperty vignetteProperty = Reflection.mutableProperty1(property1);

        MutablePropertyReference1Impl property2 = new MutablePropertyReference1Impl(ImageRenderer.class, "mLensCorrectionValue", "getMLensCorrectionValue()F", 0);
        KProperty lensCorrectionProperty = Reflection.mutableProperty1(property2);

        MutablePropertyReference1Impl property3 = new MutablePropertyReference1Impl(ImageRenderer.class, "mLensCorrectionAlgorithm", "getMLensCorrectionAlgorithm()I", 0);
        KProperty lensAlgorithmProperty = Reflection.mutableProperty1(property3);

        MutablePropertyReference1Impl property4 = new MutablePropertyReference1Impl(ImageRenderer.class, "mImageUri", "getMImageUri()Landroid/net/Uri;", 0);
        KProperty imageUriProperty = Reflection.mutableProperty1(property4);

        MutablePropertyReference1Impl property5 = new MutablePropertyReference1Impl(ImageRenderer.class, "mBankUri", "getMBankUri()Landroid/net/Uri;", 0);
        delegatedProperties = new KProperty[]{usingBankProperty, vignetteProperty, lensCorrectionProperty, lensAlgorithmProperty, imageUriProperty, Reflection.mutableProperty1(property5)};
    }

    public static final class Companion {
        /**
         * Holds no members; the marker constructor only calls the private one.
         */
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
