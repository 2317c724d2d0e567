/*
 * Reads every byte behind url into memory, blocking the calling thread until the end of the
 * stream. The stream is closed even on failure, and an IOException goes to the caller.
 */
package messaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

// Downloads the whole content of a URL on the calling thread.
public final class BlockingDownloader {
    public final URL url;

    public BlockingDownloader(URL url) {
        this.url = url;
    }

    public final byte[] blockingDownload() throws IOException {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }
}
