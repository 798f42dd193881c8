/*
 * Stateless RxJava consumer that ignores every value; the shared INSTANCE can be passed wherever a
 * callback is required.
 */
package app.device;

import io.reactivex.functions.Consumer;

public final class EmptyConsumer implements Consumer {
    public static final EmptyConsumer INSTANCE = new EmptyConsumer();

    private EmptyConsumer() {
        super();
    }

    @Override
    public final void accept(Object object) {

    }
}
