package managers.store;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-flight queue for store checks.
 *
 * A "force" request asks for fresh data. If a non-forced fetch is already running, one forced
 * re-run is queued after it.
 */
final class StoreCheckQueue<L> {
    /**
     * The caller acts on the returned value: START and START_FORCED begin a fetch, while JOINED
     * and QUEUED_FORCED start nothing new.
     */
    enum Action {
        /** No fetch was running. Deliver the result to this listener. */
        START,
        /** No fetch was running and the caller insisted on fresh data. */
        START_FORCED,
        /** A fetch is already running. Deliver the result to this listener too. */
        JOINED,
        /** Someone wants fresh data and the running fetch cannot give it to them. Queue exactly one re-run for them. */
        QUEUED_FORCED
    }

    /**
     * Set by request or takeRerun and cleared only by finish, so at most one fetch runs at a time.
     */
    private boolean inFlight;

    /** Whether the fetch that is running right now will return fresh data. */
    private boolean inFlightForced;

    /** Whether a forced re-run is queued for whoever wants fresh data. */
    private boolean rerunForced;

    /**
     * Listeners of the running fetch. Listeners waiting for the forced re-run stay apart until
     * takeRerun moves them here.
     */
    private final List<L> current = new ArrayList<>();
    private final List<L> afterRerun = new ArrayList<>();

    Action request(L listener, boolean forceFresh) {
        if (!inFlight) {
            inFlight = true;
            inFlightForced = forceFresh;
            if (listener != null) current.add(listener);
            return forceFresh ? Action.START_FORCED : Action.START;
        }

        // At most one re-run is queued; everyone requesting fresh data meanwhile shares it.
        if (forceFresh && !inFlightForced) {
            rerunForced = true;
            if (listener != null) afterRerun.add(listener);
            return Action.QUEUED_FORCED;
        }

        if (listener != null) current.add(listener);
        return Action.JOINED;
    }

    /** The flight that finished. Returns who is waiting on it. */
    List<L> finish() {
        // Copied before clearing, so listeners added while the result is delivered are not lost.
        List<L> waiting = new ArrayList<>(current);
        current.clear();
        inFlight = false;
        inFlightForced = false;
        return waiting;
    }

    /** Starts the queued forced flight, if there is one. */
    boolean takeRerun() {
        // Call after finish; if a rerun was queued, the caller starts a forced fetch for the
        // listeners now in current.
        if (!rerunForced) return false;
        rerunForced = false;
        inFlight = true;
        inFlightForced = true;
        current.addAll(afterRerun);
        afterRerun.clear();
        return true;
    }

    boolean inFlight() { return inFlight; }
}
