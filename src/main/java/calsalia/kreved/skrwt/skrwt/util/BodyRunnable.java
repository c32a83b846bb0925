package calsalia.kreved.skrwt.skrwt.util;

import f.y.c.a;
import f.y.d.i;

final class BodyRunnable implements Runnable {
    private final a body;

    BodyRunnable(a body) {
        this.body = body;
    }

    @Override
    public final void run() {
        // Calls the body once per run(). Its result is dropped.
        i.d(this.body.invoke(), "invoke(...)");
    }
}
