package calsalia.kreved.skrwt.skrwt.util;

import calsalia.kreved.skrwt.skrwt.SKRWTApplication;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import f.s;
import f.t.g_2;
import f.y.c.a;
import f.y.c.p;
import f.y.d.i;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Iterator;

/**
 * Kotlin-style extension helpers for strings, views, bitmaps, URIs and threads. The receiver is
 * the first parameter.
 */
public final class ViewUtilsKt {
    /**
     * Returns 32 lowercase hex characters, two per digest byte.
     */
    public static final String md5(String str) {
        try {
            i.e(str, "$this$MD5");
            HexEncoder hexEncoder = HexEncoder.instance;
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] bytes = str.getBytes(f.d0.c_2.a);
            i.d(bytes, "(this as java.lang.String).getBytes(charset)");
            byte[] digest = messageDigest.digest(bytes);
            i.d(digest, "MessageDigest.getInstanc\u2026igest(this.toByteArray())");
            return new String(hexEncoder.s(digest));
        } catch (Throwable e) {
            // getInstance can throw a checked NoSuchAlgorithmException. It is rethrown unchecked
            // so the signature stays clean.
            throw sneakyThrow(e);
        }
    }

    public static final void executeInBackground(a<s> body) {
        i.e(body, "body");
        // AsyncTask.execute uses the shared serial executor, so bodies run one at a time, in
        // submission order.
        AsyncTask.execute(new BodyRunnable(body));
    }

    public static final int colorFor(Context context, int colorRes) {
        i.e(context, "$this$colorFor");
        return androidx.core.content.a.c(context, colorRes);
    }

    /**
     * Null or any unrecognised MIME type falls back to JPEG.
     */
    public static final Bitmap.CompressFormat compressFormatFor(String str) {
        if (str != null) {
            int hashCode = str.hashCode();
            // The hash comparison only narrows the choice. equals() still decides, so a hash
            // collision cannot pick the wrong format.
            if (hashCode != -1487018032) {
                if (hashCode == -879258763 && str.equals("image/png")) {
                    return Bitmap.CompressFormat.PNG;
                }
            } else if (str.equals("image/webp")) {
                return Bitmap.CompressFormat.WEBP;
            }
        }
        return Bitmap.CompressFormat.JPEG;
    }

    public static final int dpToPx(Context context, int dp) {
        i.e(context, "$this$dpToPx");
        Resources resources = context.getResources();
        i.d(resources, "resources");
        // Unit 1 is COMPLEX_UNIT_DIP. The float result is truncated, not rounded.
        return (int) TypedValue.applyDimension(1, (float) dp, resources.getDisplayMetrics());
    }

    public static final void forEachIndexed(ViewGroup viewGroup, p<? super Integer, ? super View, s> action) {
        i.e(viewGroup, "$this$forEachIndexed");
        i.e(action, "action");
        Iterator iterator = new ViewGroupChildren(viewGroup).iterator();
        int index = 0;
        while (iterator.hasNext()) {
            Object view = iterator.next();
            int nextIndex = index + 1;
            // Index goes negative only after int overflow, that is, past Integer.MAX_VALUE
            // children.
            if (index < 0) {
                g_2.f();
            }
            ((p) action).o(Integer.valueOf(index), view);
            index = nextIndex;
        }
    }

    public static final InputStream openInputStream2(Uri uri) {
        try {
            // A null uri yields null rather than an exception. An unreadable uri throws
            // FileNotFoundException, rethrown unchecked.
            return uri != null ? SKRWTApplication.Companion.getHashtags().getContentResolver().openInputStream(uri) : null;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static final boolean isNotNull(Object obj) {
        return obj != null;
    }

    public static final boolean isContentUri(Uri uri) {
        // A null uri or a null scheme gives false.
        return i.a(uri != null ? uri.getScheme() : null, "content");
    }

    public static final boolean isFileUri(Uri uri) {
        return i.a(uri != null ? uri.getScheme() : null, "file");
    }

    public static final void runOnMainThread(a<s> body) {
        i.e(body, "body");
        // Always posts, even when already on the main thread, so the body runs later, never
        // inline.
        new Handler(Looper.getMainLooper()).post(new BodyRunnable(body));
    }

    public static final void makeGone(View view) {
        i.e(view, "$this$makeGone");
        // 8 is View.GONE, so the view takes no layout space.
        view.setVisibility(8);
    }

    public static final void makeIfNotExists(File file) {
        i.e(file, "$this$makeIfNotExists");
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public static final void makeToast(Context context, String str) {
        i.e(context, "$this$makeToast");
        i.e(str, "msg");
        // 0 is Toast.LENGTH_SHORT.
        Toast.makeText(context, str, 0).show();
    }

    public static final void makeVisible(View view) {
        i.e(view, "$this$makeVisible");
        view.setVisibility(0);
    }

    public static final Bitmap scaledTo(Bitmap bitmap, int maxSize) {
        i.e(bitmap, "$this$scaledTo");
        // Scale factor is the longer side divided by maxSize. 4000x3000 with maxSize 1000 gives
        // factor 4 and a 1000x750 result. A smaller bitmap is enlarged: 500x400 gives 1000x800.
        // maxSize must be positive, or the sizes collapse to 0 and createScaledBitmap throws.
        float max = ((float) Math.max(bitmap.getWidth(), bitmap.getHeight())) / ((float) maxSize);
        Bitmap createScaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (((float) bitmap.getWidth()) / max), (int) (((float) bitmap.getHeight()) / max), true);
        i.d(createScaledBitmap, "Bitmap.createScaledBitma\u2026ewWidth, newHeight, true)");
        return createScaledBitmap;
    }

    public static final int viewDpToPx(View view, int dp) {
        i.e(view, "$this$dpToPx");
        Context context = view.getContext();
        i.d(context, "context");
        return dpToPx(context, dp);
    }

    public static final View childAt(ViewGroup viewGroup, int index) {
        i.e(viewGroup, "$this$get");
        View childAt = viewGroup.getChildAt(index);
        i.d(childAt, "getChildAt(index)");
        return childAt;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
