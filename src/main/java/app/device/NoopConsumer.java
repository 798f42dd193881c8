package app.device;

import io.reactivex.functions.Consumer;

/**
 * Stateless consumer that ignores every item; share INSTANCE, since the constructor is private.
 */
public final class NoopConsumer implements Consumer {
    public static final NoopConsumer INSTANCE = new NoopConsumer();

    private NoopConsumer() {
        super();
    }

    @Override
    public final void accept(Object object) {

    }
}
