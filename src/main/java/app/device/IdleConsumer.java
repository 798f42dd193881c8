package app.device;

import io.reactivex.functions.Consumer;

/**
 * Stateless consumer that ignores every item; share INSTANCE, since the constructor is private.
 */
public final class IdleConsumer implements Consumer {
    public static final IdleConsumer INSTANCE = new IdleConsumer();

    private IdleConsumer() {
        super();
    }

    @Override
    public final void accept(Object object) {

    }
}
