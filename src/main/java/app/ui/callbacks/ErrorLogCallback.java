package app.ui.callbacks;

import io.reactivex.functions.Consumer;

import timber.log.Timber;

/**
 * Rx error consumer that logs through Timber; there is a single shared instance, and any value
 * that is not a Throwable fails the cast.
 */
public final class ErrorLogCallback implements Consumer<Object> {
    public static final ErrorLogCallback INSTANCE = new ErrorLogCallback();

    private ErrorLogCallback() {
    }

    @Override
    public final void accept(Object obj) {
        Throwable throwable = (Throwable) obj;
        Timber.e(throwable);
    }
}
