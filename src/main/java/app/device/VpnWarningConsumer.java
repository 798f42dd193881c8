package app.device;

import b.u.AppUtils;

import io.reactivex.functions.Consumer;

/**
 * Shared consumer that ignores its argument and always passes the same text to AppUtils.showToast.
 */
public final class VpnWarningConsumer implements Consumer {
    public static final VpnWarningConsumer instance = new VpnWarningConsumer();

    private VpnWarningConsumer() {
    }

    @Override
    public final void accept(Object obj) {
        AppUtils.showToast("Please turn off VPN for device connection.");
    }
}
