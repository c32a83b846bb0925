package calsalia.kreved.skrwt.skrwt.util;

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
        WindowManager.LayoutParams attributes = window.getAttributes();
        // 80 is Gravity.BOTTOM, and width -1 is MATCH_PARENT.
        attributes.gravity = 80;
        attributes.width = -1;
        // Attributes must be set back for the changes to take effect.
        window.setAttributes(attributes);
    }

    public final void setFullscreen(Window window) {
        Intrinsics.checkNotNullParameter(window, "window");
        // 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN. It is passed as both value and mask,
        // so only that flag changes.
        window.setFlags(1024, 1024);
    }

    public final void setTransparentBackground(Window window) {
        Intrinsics.checkNotNullParameter(window, "window");
        // Colour 0 is fully transparent.
        window.setBackgroundDrawable(new ColorDrawable(0));
    }
}
