package app.device;

import io.reactivex.functions.Consumer;

/**
 * Shared stateless consumer. A non-Boolean argument throws ClassCastException.
 */
public final class IgnoreBooleanConsumer implements Consumer {
    public static final IgnoreBooleanConsumer instance = new IgnoreBooleanConsumer();

    private IgnoreBooleanConsumer() {
    }

    @Override
    public final void accept(Object obj) {
        // only the type is checked, the value is ignored
        Boolean value = (Boolean) obj;
    }
}
