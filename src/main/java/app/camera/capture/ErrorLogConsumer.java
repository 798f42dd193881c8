package app.camera.capture;

import g.a.p.b_2;

import n.a.a_2;

/**
 * Shared consumer. A non-Throwable argument throws ClassCastException.
 */
public final class ErrorLogConsumer implements b_2 {
    public static final ErrorLogConsumer instance = new ErrorLogConsumer();

    private ErrorLogConsumer() {
    }

    @Override
    public final void a(Object obj) {
        a_2.c.a((Throwable) obj);
    }
}
