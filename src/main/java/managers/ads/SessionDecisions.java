/*
 * Records which kind/reason pairs this instance has seen: firstTime returns true only on the first
 * call for a pair, and sent marks a pair without reporting. A null kind or reason is keyed as
 * empty text.
 */
package managers.ads;

import java.util.HashSet;
import java.util.Set;

public final class SessionDecisions {

    private final Set<String> sent = new HashSet<>();

    private static String key(String kind, String reason) {
        return (kind == null ? "" : kind) + "/" + (reason == null ? "" : reason);
    }

    public synchronized boolean firstTime(String kind, String reason) {
        return sent.add(key(kind, reason));
    }

    public synchronized void sent(String kind, String reason) {
        sent.add(key(kind, reason));
    }
}
