/*
 * A single PcmSource over a list of tracks, where the first track, opened by the constructor,
 * fixes the output sample rate and channel count. read keeps filling the caller's buffer, opening
 * the next track through the factory whenever the current one returns a negative count. Playlist
 * state sits behind one lock, while listener events are gathered during a read and fired after the
 * lock is released. seekMs maps a flow-wide offset to a track through the stitch table and may
 * reopen a different track, and a pitch set once is applied to each track opened later.
 */
package managers.cast.stream;

import java.util.ArrayList;
import java.util.List;

/**
 * PCM source for a playlist of flow items. Opens one track at a time through the injected
 * factory, advances to the next when the current track drains, and notifies the listener
 * per track start, or once with a format-change restart when the next track's sample rate
 * or channel count differs and cannot be stitched.
 */
public class FlowPcmSource implements PcmSource
{
   public interface InnerFactory
   {
      PcmSource open(Item item) throws Exception;
   }

   public static final class Item
   {
      public final String path;
      public final String songId;
      public final String title;
      public final String artist;
      public final float pitchSemitones;
      public final long durationMs;

      public Item(String path, String songId, String title, String artist, float pitchSemitones, long durationMs)
      {
         this.path = path;
         this.songId = songId;
         this.title = title;
         this.artist = artist;
         this.pitchSemitones = pitchSemitones;
         this.durationMs = durationMs;
      }
   }

   public interface Listener
   {
      void onTrackStarted(int index, long startMs);
      void onFormatChangeRestart(int nextIndex);
   }

   private final Object lock = new Object();
   private final List<Item> items;
   private final InnerFactory factory;
   private final FlowStitchTable table;
   private final int sampleRate;
   private final int channels;
   /**
    * Volatile because read's finally block reads it outside the lock.
    */
   private volatile Listener listener;

   private PcmSource current;
   private int currentIndex;
   private Float pitchOverride;
   /**
    * Track 0 is reported on the first read rather than in the constructor, so a listener set after
    * construction still receives it.
    */
   private boolean firstTrackReported;
   /**
    * Limits onFormatChangeRestart to one call over the source's life, even across seeks.
    */
   private boolean restartReported;
   private boolean closed;
   /**
    * A seek can clear ended, but closed stays set.
    */
   private boolean ended;

   public FlowPcmSource(List<Item> items, InnerFactory factory) throws Exception
   {
      if (items == null || items.isEmpty())
         throw new IllegalArgumentException("flow needs at least one item");
      this.items = new ArrayList<>(items);
      this.factory = factory;
      this.table = FlowStitchTable.build(this.items);
      this.current = factory.open(this.items.get(0));
      if (this.current == null)
         throw new IllegalStateException("factory returned null source");
      this.currentIndex = 0;
      // Taken from the first track only; each later track must match both values or the flow
      // stops.
      this.sampleRate = this.current.sampleRate();
      this.channels = this.current.channels();
   }

   public void setListener(Listener listener)
   {
      this.listener = listener;
   }

   public FlowStitchTable stitchTable()
   {
      return table;
   }

   public List<Item> itemList()
   {
      return new ArrayList<>(items);
   }

   @Override
   public int read(byte[] buffer)
   {
      int written = 0;
      boolean restarted = false;
      int restartNext = -1;
      List<Integer> startedIndices = null;
      try
      {
         synchronized (lock)
         {
            if (closed || ended || current == null)
               return -1;

            if (!firstTrackReported)
            {
               firstTrackReported = true;
               startedIndices = new ArrayList<>(1);
               startedIndices.add(0);
            }

            while (written < buffer.length)
            {
               // The first pass reads straight into the caller's buffer; later passes read into a
               // temporary array sized to the remaining space and copy it in at the written
               // offset.
               byte[] tmp = written == 0 ? buffer : new byte[buffer.length - written];
               int n = current.read(tmp);
               if (n > 0)
               {
                  if (tmp != buffer)
                     System.arraycopy(tmp, 0, buffer, written, n);
                  written += n;
                  continue;
               }
               // Zero means the track has nothing now but has not ended, so the partly filled
               // buffer is returned rather than waiting.
               if (n == 0)
                  break;

               closeQuietly(current);
               current = null;
               int nextIndex = currentIndex + 1;
               if (nextIndex >= items.size())
               {
                  ended = true;
                  break;
               }
               PcmSource next = factory.open(items.get(nextIndex));
               if (next == null)
                  throw new IllegalStateException("factory returned null source");
               // A track whose format differs ends the flow. Example: a 44100 Hz stereo flow
               // meeting a 48000 Hz track stops here and later reports onFormatChangeRestart with
               // that track's index.
               if (next.sampleRate() != sampleRate || next.channels() != channels)
               {
                  closeQuietly(next);
                  ended = true;
                  if (!restartReported)
                  {
                     restartReported = true;
                     restarted = true;
                     restartNext = nextIndex;
                  }
                  break;
               }
               if (pitchOverride != null)
                  try { next.setPitchSemitones(pitchOverride); } catch (Exception ex) { ex.printStackTrace(); }
               current = next;
               currentIndex = nextIndex;
               if (startedIndices == null)
                  startedIndices = new ArrayList<>(1);
               startedIndices.add(nextIndex);
            }
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         // Any failure, such as a factory throw, ends the flow, though bytes already written in
         // this call are still returned.
         synchronized (lock) { ended = true; }
      }
      finally
      {
         Listener l = listener;
         if (l != null)
         {
            if (startedIndices != null)
            {
               for (Integer idx : startedIndices)
                  try { l.onTrackStarted(idx, table.startMsOf(idx)); } catch (Exception ex) { ex.printStackTrace(); }
            }
            if (restarted)
               try { l.onFormatChangeRestart(restartNext); } catch (Exception ex) { ex.printStackTrace(); }
         }
      }

      // Bytes written before reaching the end are returned now, and the next call returns -1; 0
      // means no data yet but not ended.
      if (written > 0)
         return written;
      synchronized (lock)
      {
         if (ended || closed)
            return -1;
      }
      return 0;
   }

   @Override
   public void seekMs(long playableMs)
   {
      try
      {
         FlowStitchTable.Position pos;
         synchronized (lock)
         {
            if (closed)
               return;
            // Example: with durations of 60000 and 90000 ms, an offset of 75000 gives track 1 at
            // 15000 ms.
            pos = table.positionAt(playableMs);
            // Reopening is also needed when current is null, as after the flow ended; if the
            // factory throws, current stays null and read returns -1.
            if (pos.index != currentIndex || current == null)
            {
               closeQuietly(current);
               current = null;
               PcmSource next = factory.open(items.get(pos.index));
               if (next == null)
               {
                  ended = true;
                  return;
               }
               if (pitchOverride != null)
                  try { next.setPitchSemitones(pitchOverride); } catch (Exception ex) { ex.printStackTrace(); }
               current = next;
               currentIndex = pos.index;
            }
            // Clearing ended lets reading resume after the flow ran past its last track or stopped
            // for a format change.
            ended = false;
            current.seekMs(pos.inTrackMs);
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   @Override
   public void setPitchSemitones(float semitones)
   {
      synchronized (lock)
      {
         pitchOverride = semitones;
         if (current != null)
            try { current.setPitchSemitones(semitones); } catch (Exception ex) { ex.printStackTrace(); }
      }
   }

   @Override
   public void close()
   {
      synchronized (lock)
      {
         // The flag is never cleared, so later reads return -1 and seeks return at once.
         closed = true;
         closeQuietly(current);
         current = null;
      }
   }

   @Override
   public int sampleRate()
   {
      return sampleRate;
   }

   @Override
   public int channels()
   {
      return channels;
   }

   private static void closeQuietly(PcmSource source)
   {
      if (source == null) return;
      try { source.close(); } catch (Exception ex) { ex.printStackTrace(); }
   }
}
