package app.ui.callbacks;

import g.a.p.b_2;

import n.a.a_2;

public final class ErrorLogCallback implements b_2 {
    public static final ErrorLogCallback INSTANCE = new ErrorLogCallback();

    private ErrorLogCallback() {
    }

    @Override
    public final void a(Object obj) {
        // obj must be a Throwable; any other type throws ClassCastException.
        Throwable throwable = (Throwable) obj;
        a_2.c.a(throwable);
    }
}
