/*
 * Counts bytes as each read passes through and reports to the body's listener after every read.
 * This includes the final read that returns -1, which sets done to true. Both counts are shifted
 * by the body's bytesOffset.
 */
package app.net;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Source;

public class ProgressSource extends ForwardingSource {
    public final ProgressResponseBody body;
    public long totalBytesRead = 0L;

    public ProgressSource(ProgressResponseBody body, Source delegate) {
        super(delegate);
        this.body = body;
    }

    @Override
    public long read(Buffer sink, long byteCount) throws IOException {
        long bytesRead = super.read(sink, byteCount);
        // -1 marks the end of the stream
        totalBytesRead += bytesRead != -1 ? bytesRead : 0;
        body.progressListener.onProgress(totalBytesRead + body.bytesOffset,
                body.originalBody.contentLength() + body.bytesOffset, bytesRead == -1);
        return bytesRead;
    }
}
