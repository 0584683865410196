package managers.data;

import java.util.Locale;

public class TimeUtilities {

    /**
     * Formats a time in milliseconds (despite the name) as m:ss, or h:mm:ss from one hour up:
     * 65000 gives "1:05" and 3725000 gives "1:02:05". Negative times show as "0:00".
     */
    public static String microSecondsToTimer(long milliseconds) {
        long totalSeconds = Math.max(0, milliseconds / 1000);
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
