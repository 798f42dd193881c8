/*
 * Wraps a response body so that reading it reports progress. Length and type come from the
 * original body, and source() wraps the original source in one buffered ProgressSource that later
 * calls reuse. bytesOffset is added to both counts, so an offset of 500 with a 1,000-byte body
 * reports progress up to 1,500 of 1,500.
 */
package app.net;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Okio;

public class ProgressResponseBody extends ResponseBody {

    public final ResponseBody originalBody;
    public final ProgressListener progressListener;
    public final int bytesOffset;
    public BufferedSource bufferedSource;

    public interface ProgressListener {
        void onProgress(long bytes, long contentLength, boolean done);
    }


    public ProgressResponseBody(ResponseBody originalBody, ProgressListener progressListener, int bytesOffset) {
        this.originalBody = originalBody;
        this.progressListener = progressListener;
        this.bytesOffset = bytesOffset;
    }

    @Override
    public long contentLength() {
        return originalBody.contentLength();
    }

    @Override
    public MediaType contentType() {
        return originalBody.contentType();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            BufferedSource source = originalBody.source();
            bufferedSource = Okio.buffer(new ProgressSource(this, source));
        }
        return bufferedSource;
    }
}
