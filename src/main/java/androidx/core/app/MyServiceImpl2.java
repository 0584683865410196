package androidx.core.app;

/**
 * The project's base for its queued background jobs (AsyncManager, AlbumArtFetcher,
 * ArtistArtFetcher, AlbumCoversAutoFind): enqueueWork, onHandleWork on a worker thread, and the
 * service itself as the Context.
 */
public abstract class MyServiceImpl2 extends JobIntentService {
}
