/*
 * Wraps a Kotlin no-argument function as a Runnable so executors and handlers can run it, and
 * throws if the function returns null.
 */
package calsalia.kreved.skrwt.skrwt.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

final class BodyRunnable implements Runnable {
    private final Function0 body;

    BodyRunnable(Function0 body) {
        this.body = body;
    }

    @Override
    public final void run() {
        Intrinsics.checkNotNullExpressionValue(this.body.invoke(), "invoke(...)");
    }
}
