package managers.callbacks;

/**
 * Hands the result of a background load back to its requester; type is a
 * Constants.TYPE_CALLBACK value that tells what data holds.
 */
public interface MusicCallback {
    void continueLoad(int type, Object data);
}
