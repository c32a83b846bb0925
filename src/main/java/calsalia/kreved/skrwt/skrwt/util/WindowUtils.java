/*
 * Applies window adjustments through a stateless singleton: bottom placement at full width, a
 * fullscreen flag, and a transparent background. Each method acts only on the window it is given.
 */
package calsalia.kreved.skrwt.skrwt.util;

import android.view.Gravity;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import kotlin.jvm.internal.Intrinsics;

public final class WindowUtils {
    public static final WindowUtils instance = new WindowUtils();

    private WindowUtils() {
    }

    public final void setBottomFullWidth(Window window) {
        Intrinsics.checkNotNullParameter(window, "window");
        // Edits to this attributes object take effect only once they are passed back through
        // setAttributes below.
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.BOTTOM;
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(attributes);
    }

    public final void setFullscreen(Window window) {
        Intrinsics.checkNotNullParameter(window, "window");
        // The flag is passed as both value and mask, so only that flag changes.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public final void setTransparentBackground(Window window) {
        Intrinsics.checkNotNullParameter(window, "window");
        // Color value 0 is fully transparent, so whatever lies behind the window shows through.
        window.setBackgroundDrawable(new ColorDrawable(0));
    }
}
