package app.device;

import g.a.p.b_2;

/**
 * Shared stateless consumer. A non-Boolean argument throws ClassCastException.
 */
public final class IgnoreBooleanConsumer implements b_2 {
    public static final IgnoreBooleanConsumer instance = new IgnoreBooleanConsumer();

    private IgnoreBooleanConsumer() {
    }

    @Override
    public final void a(Object obj) {
        // only the type is checked, the value is ignored
        Boolean value = (Boolean) obj;
    }
}
