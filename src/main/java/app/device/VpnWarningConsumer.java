package app.device;

import b.u.y;

import g.a.p.b_2;

/**
 * Shared consumer that ignores its argument and always passes the same text to y.d.
 */
public final class VpnWarningConsumer implements b_2 {
    public static final VpnWarningConsumer instance = new VpnWarningConsumer();

    private VpnWarningConsumer() {
    }

    @Override
    public final void a(Object obj) {
        y.d("Please turn off VPN for device connection.");
    }
}
