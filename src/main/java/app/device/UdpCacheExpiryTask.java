/*
 * Timer task that, when it fires, removes one key from the static UdpService.pendingLogins map, so
 * that entry expires after the scheduled delay.
 */
package app.device;

import com.dorvevex.missyou.connect.UdpService;

import java.util.TimerTask;

public class UdpCacheExpiryTask extends TimerTask {
    public final String cacheKey;

    public UdpCacheExpiryTask(UdpService service, String key) {
        cacheKey = key;
    }

    @Override
    public void run() {
        if (UdpService.pendingLogins.containsKey(cacheKey)) {
            UdpService.pendingLogins.remove(cacheKey);
        }
    }
}
