package managers.ads;

import com.bumptech.glide.load.HttpException;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLException;

/**
 * The rules of creative image loading, as pure decisions separated from Android and
 * Glide: a load whose token no longer matches the current token is stale.
 */
public final class CreativeLoadGuard {

    private CreativeLoadGuard() {}

    /** What {@link #onReady} says to do with a load's READY. */
    public enum Ready { STALE, HIDE, SHOW }

    /**
     * A load shows only if it is still current and the user is free, in the
     * foreground and not finishing. Otherwise a current load hides.
     *
     * @param token      the token captured when the load started
     * @param current    the controller's current token
     * @param paid       the user is paying
     * @param foreground the host activity is in the foreground
     * @param finishing  the host activity is finishing
     */
    public static Ready onReady(int token, int current, boolean paid, boolean foreground,
            boolean finishing) {
        // A token mismatch means a newer load replaced this one, so its result is ignored even for
        // paying users.
        if (token != current) return Ready.STALE;
        return paid || !foreground || finishing ? Ready.HIDE : Ready.SHOW;
    }

    /** What to do with a creative load's FAILED. */
    public enum StillFallback { DROP, HIDE_PAID, LOAD_STILL }

    /**
     * A stale load or a finishing host drops the failure. Otherwise a paying user's
     * creative hides, and everyone else falls back to the still creative.
     */
    public static StillFallback stillFallback(int token, int current, boolean finishing,
            boolean paid) {
        if (token != current || finishing) return StillFallback.DROP;
        if (paid) return StillFallback.HIDE_PAID;
        return StillFallback.LOAD_STILL;
    }

    /** The fetch failure of a creative asset, classified. */
    public enum Failure { TRANSIENT, HTTP_CLIENT_ERROR, DECODE }

    /**
     * Any 4xx is a client error; other HTTP errors and network failures are transient;
     * anything else is a decode failure. Null causes count as transient.
     */
    public static Failure classify(List<Throwable> rootCauses) {
        if (rootCauses == null) return Failure.TRANSIENT;
        boolean httpClientError = false;
        boolean transientFeed = false;
        for (Throwable cause : rootCauses) {
            // A 4xx is recorded as a client error and does not set the transient flag. Any other
            // HTTP status falls through to the transient flag below.
            if (cause instanceof HttpException) {
                int status = ((HttpException) cause).getStatusCode();
                if (status >= 400 && status < 500) {
                    httpClientError = true;
                    continue;
                }
            } else if (!isNetwork(cause)) {
                continue;
            }
            transientFeed = true;
        }
        // A client error wins over transient causes in the same list. An empty list gives DECODE,
        // while a null list gives TRANSIENT.
        if (httpClientError) return Failure.HTTP_CLIENT_ERROR;
        return transientFeed ? Failure.TRANSIENT : Failure.DECODE;
    }

    /** The asset error reason to report, or null for transient failures. */
    public static String assetErrorReason(Failure failure) {
        if (failure == Failure.HTTP_CLIENT_ERROR) return "load";
        if (failure == Failure.DECODE) return "decode";
        return null;
    }

    static boolean isNetwork(Throwable cause) {
        return cause instanceof InterruptedIOException
                || cause instanceof SocketException
                || cause instanceof UnknownHostException
                || cause instanceof SSLException
                || cause instanceof ProtocolException
                || cause instanceof EOFException;
    }

    /** A failure counts only for the current load. */
    public static boolean failureCounts(int loadingToken, int currentToken) {
        return loadingToken == currentToken;
    }
}
