package app.device;

import b.u.y;

import io.reactivex.functions.Consumer;

/**
 * Shared consumer that ignores its argument and always passes the same text to y.d.
 */
public final class VpnWarningConsumer implements Consumer {
    public static final VpnWarningConsumer instance = new VpnWarningConsumer();

    private VpnWarningConsumer() {
    }

    @Override
    public final void accept(Object obj) {
        y.d("Please turn off VPN for device connection.");
    }
}
