package app.net;

import k.f_2;
import k.k_2;
import k.w;

public class ProgressSource extends k_2 {
    public final ProgressResponseBody body;
    public long totalBytesRead = 0L;

    public ProgressSource(ProgressResponseBody body, w delegate) {
        super(delegate);
        this.body = body;
    }

    /**
     * Reports the running byte total plus the body's offset after every read. done becomes true
     * once the read returns -1.
     */
    @Override
    public long b(f_2 sinkArg, long byteCount) {
        long bytesRead = b.b(sinkArg, byteCount);
        // -1 marks the end of the stream
        totalBytesRead += bytesRead != -1 ? bytesRead : 0;
        body.progressListener.onProgress(totalBytesRead + body.bytesOffset,
                body.originalBody.k() + body.bytesOffset, bytesRead == -1);
        return bytesRead;
    }
}
