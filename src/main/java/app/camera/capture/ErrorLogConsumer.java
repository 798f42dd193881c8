package app.camera.capture;

import io.reactivex.functions.Consumer;

import timber.log.Timber;

/**
 * Shared consumer. A non-Throwable argument throws ClassCastException.
 */
public final class ErrorLogConsumer implements Consumer {
    public static final ErrorLogConsumer instance = new ErrorLogConsumer();

    private ErrorLogConsumer() {
    }

    @Override
    public final void accept(Object obj) {
        Timber.e((Throwable) obj);
    }
}
