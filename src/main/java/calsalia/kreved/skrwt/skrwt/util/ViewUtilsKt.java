/*
 * Static helpers for strings, contexts, views, bitmaps and URIs. executeInBackground and
 * runOnMainThread both wrap the body in BodyRunnable, and md5 formats its digest with HexEncoder.
 * md5 and openInputStream pass any exception they catch to sneakyThrow, which rethrows it
 * unchanged without a checked-exception declaration.
 */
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

import androidx.core.content.ContextCompat;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Iterator;

public final class ViewUtilsKt {
    /**
     * Hashes the UTF-8 bytes of the string, so the result is always 32 lowercase hex characters
     * (16 digest bytes, two characters each).
     */
    public static final String md5(String str) {
        try {
            Intrinsics.checkNotNullParameter(str, "$this$MD5");
            HexEncoder hexEncoder = HexEncoder.instance;
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] bytes = str.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "(this as java.lang.String).getBytes(charset)");
            byte[] digest = messageDigest.digest(bytes);
            Intrinsics.checkNotNullExpressionValue(digest, "MessageDigest.getInstanc\u2026igest(this.toByteArray())");
            return new String(hexEncoder.invoke(digest));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static final void executeInBackground(Function0<Unit> body) {
        Intrinsics.checkNotNullParameter(body, "body");
        // The body runs on AsyncTask's default background executor, not on the calling thread, and
        // this call returns without waiting.
        AsyncTask.execute(new BodyRunnable(body));
    }

    public static final int colorFor(Context context, int colorRes) {
        Intrinsics.checkNotNullParameter(context, "$this$colorFor");
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * The hash-code checks only narrow the choice, and equals confirms the match. "image/png" maps
     * to PNG, "image/webp" to WEBP, and null or any other string, including different letter case,
     * falls through to JPEG.
     */
    public static final Bitmap.CompressFormat compressFormatFor(String str) {
        if (str != null) {
            int hashCode = str.hashCode();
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

    /**
     * For example, 30 dp at a density of 2.625 gives 78.75, which becomes 78 px.
     */
    public static final int dpToPx(Context context, int dp) {
        Intrinsics.checkNotNullParameter(context, "$this$dpToPx");
        Resources resources = context.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "resources");
        // The float result is truncated, not rounded.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, resources.getDisplayMetrics());
    }

    /**
     * The action receives each child together with its index, counting up from 0 in the order the
     * iterator yields the children.
     */
    public static final void forEachIndexed(ViewGroup viewGroup, Function2<? super Integer, ? super View, Unit> action) {
        Intrinsics.checkNotNullParameter(viewGroup, "$this$forEachIndexed");
        Intrinsics.checkNotNullParameter(action, "action");
        Iterator iterator = new ViewGroupChildren(viewGroup).iterator();
        int index = 0;
        while (iterator.hasNext()) {
            Object view = iterator.next();
            int nextIndex = index + 1;
            // The index can only become negative through int overflow, and in that case this
            // throws instead of passing a negative index on.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            ((Function2) action).invoke(Integer.valueOf(index), view);
            index = nextIndex;
        }
    }

    /**
     * A null uri gives null without touching the content resolver. Otherwise the stream comes from
     * the application's content resolver, and any failure is rethrown unchecked.
     */
    public static final InputStream openInputStream(Uri uri) {
        try {
            return uri != null ? SKRWTApplication.Companion.getInstance().getContentResolver().openInputStream(uri) : null;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static final boolean isNotNull(Object obj) {
        return obj != null;
    }

    public static final boolean isContentUri(Uri uri) {
        // Returns false for a null uri or a null scheme. The comparison is case-sensitive, and the
        // same holds in isFileUri.
        return Intrinsics.areEqual(uri != null ? uri.getScheme() : null, "content");
    }

    public static final boolean isFileUri(Uri uri) {
        return Intrinsics.areEqual(uri != null ? uri.getScheme() : null, "file");
    }

    public static final void runOnMainThread(Function0<Unit> body) {
        Intrinsics.checkNotNullParameter(body, "body");
        // The body is posted to the main looper's queue, so it runs later even when the caller is
        // already on the main thread.
        new Handler(Looper.getMainLooper()).post(new BodyRunnable(body));
    }

    public static final void makeGone(View view) {
        Intrinsics.checkNotNullParameter(view, "$this$makeGone");
        // The view takes no layout space.
        view.setVisibility(View.GONE);
    }

    public static final void makeIfNotExists(File file) {
        Intrinsics.checkNotNullParameter(file, "$this$makeIfNotExists");
        if (!file.exists()) {
            // mkdirs also creates any missing parent directories.
            file.mkdirs();
        }
    }

    public static final void makeToast(Context context, String str) {
        Intrinsics.checkNotNullParameter(context, "$this$makeToast");
        Intrinsics.checkNotNullParameter(str, "msg");
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }

    public static final void makeVisible(View view) {
        Intrinsics.checkNotNullParameter(view, "$this$makeVisible");
        view.setVisibility(View.VISIBLE);
    }

    public static final Bitmap scaledTo(Bitmap bitmap, int maxSize) {
        Intrinsics.checkNotNullParameter(bitmap, "$this$scaledTo");
        // The ratio of the longer side to maxSize divides both sides, keeping the aspect ratio and
        // setting the longer side to maxSize, whether scaling up or down. For example, 4000×3000
        // with maxSize 1000 gives a ratio of 4.0 and a result of 1000×750. maxSize must be
        // positive, because zero yields zero dimensions, which createScaledBitmap rejects.
        float max = ((float) Math.max(bitmap.getWidth(), bitmap.getHeight())) / ((float) maxSize);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (((float) bitmap.getWidth()) / max), (int) (((float) bitmap.getHeight()) / max), true);
        Intrinsics.checkNotNullExpressionValue(scaled, "Bitmap.createScaledBitma\u2026ewWidth, newHeight, true)");
        return scaled;
    }

    public static final int viewDpToPx(View view, int dp) {
        Intrinsics.checkNotNullParameter(view, "$this$dpToPx");
        Context context = view.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "context");
        return dpToPx(context, dp);
    }

    public static final View childAt(ViewGroup viewGroup, int index) {
        Intrinsics.checkNotNullParameter(viewGroup, "$this$get");
        // getChildAt gives null for an index out of range, so the check on the next line throws
        // instead of returning null.
        View childAt = viewGroup.getChildAt(index);
        Intrinsics.checkNotNullExpressionValue(childAt, "getChildAt(index)");
        return childAt;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the erased T is never checked, so the original throwable propagates as it
        // is. The RuntimeException return type only lets callers write throw sneakyThrow(e), and
        // the method never actually returns.
        throw (T) thrown;
    }
}
