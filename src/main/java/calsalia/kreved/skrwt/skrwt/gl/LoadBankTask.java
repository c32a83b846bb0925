package calsalia.kreved.skrwt.skrwt.gl;

import android.graphics.Bitmap;
import android.net.Uri;

import calsalia.kreved.skrwt.skrwt.exif.BitmapLoader;
import calsalia.kreved.skrwt.skrwt.util.GlTextureHelper;

/**
 * Reloads a saved bank file on the executor. On the GL thread it uploads the file to bankTexture
 * and a screen-sized copy to bankTextureB, and gives the editor the bank's ratio and width.
 */
final class LoadBankTask implements Runnable {
    final Uri uri;
    final ImageRenderer renderer;

    @Override
    public final void run() {
        // Mask 2 leaves the second argument at its default, so the 0 passed here is not used.
        final Bitmap bitmap = BitmapLoader.loadSampledDefault(
                BitmapLoader.INSTANCE,
                uri,
                0,
                2,
                null);
        if (bitmap != null) {
            ImageRenderer.access$getSurfaceView$p(renderer).queueEvent(
                    new Runnable() {
                        @Override
                        public final void run() {
                            final Bitmap bm = ImageRenderer.access$scaleToScreenOf(renderer, bitmap);
                            GlTextureHelper glTextureHelper = GlTextureHelper.INSTANCE;
                            glTextureHelper.uploadBitmapToTexture(bitmap, ImageRenderer.access$getBankTexture$p(renderer));
                            glTextureHelper.uploadBitmapToTexture(bm, ImageRenderer.access$getBankTextureB$p(renderer));
                            // The bank's size becomes the editor's ratio and width again, as after renderBank.
                            ImageRenderer.access$setCurrentWidth$p(renderer, bitmap.getWidth());
                            renderer.getEditor().setImageRatio((double) bitmap.getWidth() / bitmap.getHeight());
                            bitmap.recycle();
                            if (!bm.isRecycled()) {
                                bm.recycle();
                            }
                            ImageRenderer.access$setLoadingImage$p(renderer,false);
                            ImageRenderer.access$getSurfaceView$p(renderer).requestRender();
                        }
                    }
            );
        } else {
            // Failure also clears loadingImage and requests a render; otherwise onDrawFrame keeps
            // skipping.
            ImageRenderer.access$setLoadingImage$p(renderer, false);
            ImageRenderer.access$getSurfaceView$p(renderer).requestRender();
        }
    }

    LoadBankTask(Uri uri, ImageRenderer renderer) {
        this.uri = uri;
        this.renderer = renderer;
    }
}
