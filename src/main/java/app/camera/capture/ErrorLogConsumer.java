/*
 * Singleton RxJava error consumer: pass instance as an onError handler and each throwable goes to
 * Timber at error level with its stack trace.
 */
package app.camera.capture;

import io.reactivex.functions.Consumer;

import timber.log.Timber;

/**
 * Shared consumer that logs an error.
 */
public final class ErrorLogConsumer implements Consumer<Throwable> {
    public static final ErrorLogConsumer instance = new ErrorLogConsumer();

    private ErrorLogConsumer() {
    }

    @Override
    public final void accept(Throwable throwable) {
        Timber.e(throwable);
    }
}
