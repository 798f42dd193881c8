package app.view;

import android.view.SurfaceHolder;

import com.dorvevex.missyou.view.ImagePlayView;

import timber.log.Timber;

public class ImagePlaySurfaceCallback implements SurfaceHolder.Callback
{
    public final ImagePlayView view;

    public ImagePlaySurfaceCallback(ImagePlayView view)
    {
        this.view = view;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        Timber.d("surface created");
        // Frame 1 is requested only once the surface exists.
        view.loadFrameAsync(1);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Timber.d("surface destroyed");
        // playTimer can be null here, so dispose() is called only when a timer is present.
        if (view.playTimer != null)
            view.playTimer.dispose();
    }
}
