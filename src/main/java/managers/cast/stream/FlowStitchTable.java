package managers.cast.stream;

import java.util.List;

/**
 * Cumulative timeline used by the flow source to map a global playable offset back to
 * (index, inTrackMs). Built from item durationMs values at source construction.
 *
 * Tracks with durationMs <= 0 occupy zero timeline length.
 */
public final class FlowStitchTable
{
   /**
    * startMs[i] is the sum of durations of items before i. Durations 3000, 0, 2000 give starts 0,
    * 3000, 3000 and total 5000.
    */
   private final long[] startMs;
   private final long[] durationMs;
   private final long totalMs;

   private FlowStitchTable(long[] startMs, long[] durationMs, long totalMs)
   {
      this.startMs = startMs;
      this.durationMs = durationMs;
      this.totalMs = totalMs;
   }

   public static FlowStitchTable build(List<FlowPcmSource.Item> items)
   {
      int count = items != null ? items.size() : 0;
      long[] starts = new long[count];
      long[] durations = new long[count];
      long cursor = 0L;
      for (int i = 0; i < count; i++)
      {
         long d = items.get(i).durationMs;
         // Negative durations count as zero so the starts never go backwards.
         if (d < 0L) d = 0L;
         starts[i] = cursor;
         durations[i] = d;
         cursor += d;
      }
      return new FlowStitchTable(starts, durations, cursor);
   }

   public int size() { return startMs.length; }
   public long totalMs() { return totalMs; }
   public long startMsOf(int index) { return startMs[index]; }
   public long durationMsOf(int index) { return durationMs[index]; }

   /**
    * Find the index whose [startMs, startMs + durationMs) contains globalMs. globalMs >= total
    * clamps to the last track at its end; globalMs <= 0 returns the first track at zero.
    * Binary search; O(log n).
    */
   public Position positionAt(long globalMs)
   {
      int size = startMs.length;
      if (size == 0) return new Position(0, 0L);
      if (globalMs <= 0L) return new Position(0, 0L);
      if (globalMs >= totalMs) return new Position(size - 1, durationMs[size - 1]);

      int low = 0, high = size - 1;
      while (low < high)
      {
         // Rounding mid up keeps the loop moving when low = mid, so it ends at the last start <=
         // globalMs.
         int mid = (low + high + 1) >>> 1;
         if (startMs[mid] <= globalMs) low = mid;
         else high = mid - 1;
      }
      int index = low;
      // skip tracks whose range ends at or before globalMs
      while (index + 1 < size && globalMs >= startMs[index] + durationMs[index]) index++;
      return new Position(index, globalMs - startMs[index]);
   }

   public static final class Position
   {
      public final int index;
      public final long inTrackMs;

      Position(int index, long inTrackMs)
      {
         this.index = index;
         this.inTrackMs = inTrackMs;
      }
   }
}
