package app.net;

import j.h0;
import j.w;

import k.h_2;
import k.o;

/**
 * Wraps a response body so reads report progress. bytesOffset is added to both counts, so an
 * offset of 1000 with 500 of 2000 read reports 1500 of 3000.
 */
public class ProgressResponseBody extends h0 {

    public final h0 originalBody;
    public final ProgressListener progressListener;
    public final int bytesOffset;
    public h_2 bufferedSource;

    public interface ProgressListener {
        void onProgress(long bytes, long contentLength, boolean done);
    }


    public ProgressResponseBody(h0 originalBody, ProgressListener progressListener, int bytesOffset) {
        this.originalBody = originalBody;
        this.progressListener = progressListener;
        this.bytesOffset = bytesOffset;
    }

    @Override
    public long k() {
        return originalBody.k();
    }

    @Override
    public w l() {
        return originalBody.l();
    }

    @Override
    public h_2 m() {
        // The wrapping source is built once, so the running count carries across calls.
        if (bufferedSource == null) {
            h_2 source = originalBody.m();
            bufferedSource = o.a(new ProgressSource(this, source));
        }
        return bufferedSource;
    }
}
