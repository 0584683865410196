/*
 * Shows radio listening stats from values stored in MusicService.localDataBase: how many stations
 * were played, total listening time, the most-played station and the current tuning label. The
 * static methods addRadioListenMillis and recordStationPlayed write the stored keys, and
 * refreshStats reads them back through RadioStatsLogic. The card therefore changes only when
 * refreshStats runs again. Tapping the compact summary line opens or closes the detail section.
 * The close icon flips the "hide_recent" flag and asks the Main activity's radio page and menu to
 * update. Failures in each step are printed and swallowed rather than thrown.
 */
package view.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;

import managers.UI.Design;
import managers.UI.PlayerUiHelper;
import managers.data.RadioStatsLogic;
import managers.data.database.LocalDataBase;

import objects.Constants;
import objects.DesignPalette;

import view.custom.menu.MenuSectionType;

/**
 * Optional "Radio listening stats" card: station count, listening time, top station
 * and the active tuning, with a compact summary line that expands into details.
 */
public class RadioListeningStatsView extends RelativeLayout {

    private static final String TAG = "view.custom.RadioListeningStatsView";

    /** Persisted list of station play entries. */
    private static final String KEY_STATION_PLAYS = "stats_radio_station_plays";

    /** Persisted total radio listening time in milliseconds. */
    private static final String KEY_RADIO_LISTEN_MILLIS = "stats_radio_listen_millis";

    public RelativeLayout statsContainer;
    public ImageView close;
    private TextView stationsCountText;
    private TextView timeText;
    private TextView topStationText;
    private TextView tuningText;

    public RadioListeningStatsView(Context context) {
        super(context);
        init();
    }

    public RadioListeningStatsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadioListeningStatsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor ends here: the layout is inflated into this view before any lookup.
     * applyDesign runs only after the lookups because it needs statsContainer.
     */
    private void init() {
        inflate(getContext(), R.layout.view_radio_listening_stats, this);
        statsContainer = (RelativeLayout) findViewById(R.id.radio_stats_container);
        close = (ImageView) findViewById(R.id.dismiss_radio_stats);
        stationsCountText = (TextView) findViewById(R.id.stat_stations_count);
        timeText = (TextView) findViewById(R.id.stat_radio_time);
        topStationText = (TextView) findViewById(R.id.stat_top_station);
        tuningText = (TextView) findViewById(R.id.stat_radio_tuning);

        applyDesign();

        View compact = findViewById(R.id.stats_compact);
        if (compact != null) {
            compact.setOnClickListener(v -> {
                View detail = findViewById(R.id.stats_detail);
                // The new state comes from the detail section's current visibility, so each tap
                // reverses the last one. The chevron turns to 180° when open and back to 0° when
                // closed, over 150 ms.
                boolean opening = detail.getVisibility() != View.VISIBLE;
                detail.setVisibility(opening ? View.VISIBLE : View.GONE);
                findViewById(R.id.stats_compact_chevron).animate()
                        .rotation(opening ? 180f : 0f).setDuration(150).start();
            });
        }

        close.setOnClickListener(v -> {
            try {
                // The flag is inverted, not set, so the stored value alternates with each tap.
                MusicService.localDataBase.putBoolean("hide_recent", !MusicService.localDataBase.getBoolean("hide_recent"));
                if (getContext() instanceof Main) {
                    if (((Main) getContext()).radioPage != null)
                        ((Main) getContext()).radioPage.updateRadioStatsCard();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A separate try block lets the menu update still run when updating the radio page
            // fails.
            try {
                ((Main) getContext()).menuView.updateSection(MenuSectionType.RADIO);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /** Applies the current design palette. */
    public void applyDesign() {
        // Called from init and again at the end of refreshStats, so each refresh re-applies the
        // current palette colors.
        try {
            DesignPalette p = Design.palette();
            statsContainer.setBackground(Design.rounded(getContext(), p.s1, 16));
            ((ImageView) findViewById(R.id.stats_compact_icon)).setColorFilter(p.primaryText);
            ((ImageView) findViewById(R.id.stats_compact_chevron)).setColorFilter(p.fg3);
            ((TextView) findViewById(R.id.stats_compact_text)).setTextColor(p.fg2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Builds the summary line: stations · listening time · top station. */
    private void updateCompactLine(int stations, String time, String top) {
        try {
            DesignPalette p = Design.palette();
            android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder();
            String stationsPart = getContext().getString(R.string.ds_stats_stations, stations);
            sb.append(stationsPart);
            // Only the station-count part gets the foreground color and bold style. The rest of
            // the line keeps the TextView's own color from applyDesign.
            sb.setSpan(new android.text.style.ForegroundColorSpan(p.fg), 0, stationsPart.length(), 0);
            sb.setSpan(new android.text.style.StyleSpan(Typeface.BOLD), 0, stationsPart.length(), 0);
            sb.append("  ·  ").append(getContext().getString(R.string.ds_stats_listened, time));
            // The top-station part is left out when top is null, empty or "-". refreshStats passes
            // the raw value here, not the "-" it shows in the detail text.
            if (top != null && !top.isEmpty() && !"-".equals(top))
                sb.append("  ·  ").append(getContext().getString(R.string.ds_stats_top, top));
            ((TextView) findViewById(R.id.stats_compact_text)).setText(sb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Tints the surface with {@code color}. */
    public void setPlainBackColor(int color) {
        if (MusicService.localDataBase == null)
            MusicService.localDataBase = new LocalDataBase(getContext());
        Drawable bg = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(),
                R.drawable.white_rounded_more_less_padding));
        // This tint lasts only until the next refreshStats, whose applyDesign call replaces the
        // background with the palette one.
        DrawableCompat.setTint(bg, color);
        statsContainer.setBackground(bg);
    }

    /** Loads persisted stats from LocalDataBase and updates the UI. */
    public void refreshStats() {
        try {
            ArrayList<String> stationPlays = MusicService.localDataBase.getList(KEY_STATION_PLAYS);
            // Recent stations count as a fallback when fewer plays are stored.
            int recentCount = 0;
            try {
                ArrayList<String> recents = MusicService.localDataBase.getList("recent_radio_stations");
                if (recents != null) recentCount = recents.size();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The larger of the two counts is shown. Example: plays naming 2 distinct stations
            // plus 5 recent stations display 5.
            int distinctStations = Math.max(RadioStatsLogic.distinctStationCount(stationPlays), recentCount);
            stationsCountText.setText(String.valueOf(distinctStations));

            long totalMillis = MusicService.localDataBase.getLong(KEY_RADIO_LISTEN_MILLIS);
            timeText.setText(RadioStatsLogic.formatListenTime(totalMillis));

            String topStation = RadioStatsLogic.topStation(stationPlays);
            topStationText.setText(topStation == null || topStation.isEmpty() ? "-" : topStation);
            // The formatted time is read back from timeText, so the summary line and the detail
            // section always show the same text.
            updateCompactLine(distinctStations, timeText.getText().toString(), topStation);

            applyDesign();

            String tuningSummary = PlayerUiHelper.getActiveTuningLabel(getContext());
            tuningText.setText(tuningSummary);
            // Tuning chip and close icon take Constants.primaryColor, not a palette color.
            tuningText.setBackgroundTintList(ColorStateList.valueOf(Constants.primaryColor));
            close.setColorFilter(Constants.primaryColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Adds {@code millis} to the persisted total listening time. */
    public static void addRadioListenMillis(long millis) {
        try {
            if (MusicService.localDataBase == null) return;
            if (millis <= 0L) return;
            long current = MusicService.localDataBase.getLong(KEY_RADIO_LISTEN_MILLIS);
            MusicService.localDataBase.putLong(KEY_RADIO_LISTEN_MILLIS, current + millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Increments the play counter for {@code stationName}. */
    public static void recordStationPlayed(String stationName) {
        try {
            if (MusicService.localDataBase == null) return;
            ArrayList<String> entries = MusicService.localDataBase.getList(KEY_STATION_PLAYS);
            ArrayList<String> updated = RadioStatsLogic.bumpStationPlay(entries, stationName);
            MusicService.localDataBase.putList(KEY_STATION_PLAYS, updated);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
