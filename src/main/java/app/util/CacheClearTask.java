/*
 * Runnable that passes the external cache directory of the application held in App.instance to
 * AppUtils.emptyDirectory.
 */
package app.util;

import android.app.Application;

import b.u.AppUtils;

import com.dorvevex.missyou.App;

public class CacheClearTask implements Runnable
{
    @Override
    public void run()
    {
        Application app = App.instance;
        AppUtils.emptyDirectory(app.getExternalCacheDir());
    }
}
