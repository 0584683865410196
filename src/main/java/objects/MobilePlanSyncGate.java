package objects;

/**
 * Whether the Play plan should be sent to the server now. Only a complete, fully named plan of a
 * user with an email is sent; a forced sync skips the timing rules. An unchanged plan is sent
 * again once a day while something is owned; a changed one is sent unless the user owns nothing
 * and nothing was ever sent. Attempts are at least a minute apart.
 */
public final class MobilePlanSyncGate {

    static final long MIN_GAP_MS = 60L * 1000L;
    static final long RESYNC_MS = 24L * 60L * 60L * 1000L;

    private MobilePlanSyncGate() {
    }

    public static boolean shouldSync(boolean hasEmail, boolean complete, boolean hasPurchase, boolean unknownType,
                                     String fingerprint, String lastFingerprint, long attemptAtMs, long nowMs,
                                     boolean force) {
        if (!hasEmail || !complete || unknownType) return false;
        if (force) return true;
        // A clock that went back counts as long ago.
        long since = nowMs >= attemptAtMs ? nowMs - attemptAtMs : Long.MAX_VALUE;
        if (since < MIN_GAP_MS) return false;
        boolean sentBefore = lastFingerprint != null && !lastFingerprint.isEmpty();
        if (fingerprint.equals(lastFingerprint)) return hasPurchase && since >= RESYNC_MS;
        return hasPurchase || sentBefore;
    }
}
