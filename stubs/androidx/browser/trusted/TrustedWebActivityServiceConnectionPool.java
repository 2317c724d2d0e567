// Stands in for androidx.browser's TrustedWebActivityServiceConnectionPool: its connections by service Uri (mConnections).
package androidx.browser.trusted;

import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TrustedWebActivityServiceConnectionPool {
    public final Map<Uri, Object> mConnections = new ConcurrentHashMap<>();
}
