/*
 * Shows one horizontal strip of radio stations with a title, an optional filter subtitle, a
 * station count, a progress bar and a collapse toggle. The title text picks the mode: if it equals
 * the by_country, by_language or by_codec string, the strip is a filter section; any other title
 * makes a plain section. Filter sections keep the chosen value in MusicService.localDataBase and
 * fetch stations on the thread pool through StreamingHelper, which answers through the stored
 * MusicCallback. Callers then hand the result back through setRadioStations, which rebuilds the
 * adapter on the UI thread. setTitle must run before setFilters or setSelectedFilter, because
 * every mode check reads the title text it sets.
 */
package view.custom;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import managers.UI.ImagesHelper;
import managers.background.ThreadPoolManager;
import managers.callbacks.MusicCallback;
import managers.callbacks.OnAdapterItemClickListener;
import managers.data.ArrayHelper;
import managers.stream.StreamingHelper;

import objects.Constants;
import objects.StreamingPlaylist;

import org.json.JSONArray;
import org.json.JSONObject;

import view.adapters.grid.RadioStationsAdapter;
import view.containers.RecyclerContainer;

public class RadioHorizontalRecyclerView extends RelativeLayout {

    /**
     * Log tag shared by every Log.d call in this view, including the ones made from worker and
     * posted runnables.
     */
    private static String TAG = "view.custom.RadioHorizontalRecyclerView";

    private LinearLayout radioHorizontalRecyclerContainer;
    private ImageView radioHorizontalRecyclerSubTitleImage;
    private TextView radioHorizontalRecyclerTitle;
    private TextView radioHorizontalRecyclerSubTitle;
    private TextView radioHorizontalRecyclerCount;
    /**
     * Public so owners can show or hide the spinner directly; this class hides it once stations or
     * an empty list are shown, or when a section starts collapsed.
     */
    public ProgressBar progressBar;
    private StreamingPlaylist streamingPlaylist;
    /**
     * Kept so each freshly built RadioStationsAdapter in setRadioStations gets the current
     * disabled state, not only the adapter present when disable was called.
     */
    private boolean disabled;
    /**
     * The filter value as shown to the user. In country mode it is a display name matched without
     * regard to case against the "name" fields of the countries resource. In language and codec
     * mode it is sent in the query as is.
     */
    private String selectedFilter;
    private List<String> filters;
    /**
     * Last callback handed to setFilters, setSelectedFilter or loadAfterFilterSelect. Expanding
     * the section reuses it, so a load can start without the caller passing a callback again.
     */
    private MusicCallback radioFilterSelectedCallback;
    private RecyclerContainer radioHorizontalRecyclerStations;
    private ImageView radioHorizontalRecyclerMinimize;
    /**
     * Whole text of the raw countries resource, read lazily on the first country load and then
     * reused, so the resource is opened at most once per view instance.
     */
    private String countriesString;
    /**
     * True after the user expands the strip and false after they collapse it. setTitle checks it
     * before any default, so a user-expanded filter section stays open when the title is set
     * again.
     */
    private boolean userMaximized;

    public RadioHorizontalRecyclerView(Context context) {
        super(context);
        init();
    }

    public RadioHorizontalRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadioHorizontalRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the layout into this view itself and caches the child views. The station list shows
     * a loading placeholder until setRadioStations or setEmptyRadioStations replaces it.
     */
    private void init() {
        inflate(getContext(), R.layout.view_radio_horizontal_recycler, this);
        radioHorizontalRecyclerContainer = findViewById(R.id.radio_horizontal_recycler_container);
        radioHorizontalRecyclerTitle = findViewById(R.id.radio_horizontal_recycler_title);
        radioHorizontalRecyclerSubTitle = findViewById(R.id.radio_horizontal_recycler_sub_title);
        radioHorizontalRecyclerSubTitleImage = findViewById(R.id.radio_horizontal_recycler_sub_title_cart);
        radioHorizontalRecyclerCount = findViewById(R.id.radio_horizontal_recycler_count);
        progressBar = findViewById(R.id.radio_progress);
        radioHorizontalRecyclerMinimize = findViewById(R.id.radio_horizontal_recycler_minimize);
        radioHorizontalRecyclerStations = findViewById(R.id.radio_horizontal_recycler_radio_stations);
        radioHorizontalRecyclerSubTitle.setTextColor(Constants.primaryColor);
        radioHorizontalRecyclerSubTitleImage.setColorFilter(Constants.primaryColor);
        radioHorizontalRecyclerStations.showPlaceHolder(getContext().getString(R.string.loading));
    }

    /**
     * Builds a station search URL for the current mode and selectedFilter and starts the request
     * on the thread pool. StreamingHelper reports back to musicCallback with a mode-specific
     * callback code. If the title matches no filter mode, nothing is requested.
     */
    private void loadAfterFilterSelect(MusicCallback musicCallback) {
        try {
            radioFilterSelectedCallback = musicCallback;
            Log.d(TAG, "loadAfterFilterSelect: " + selectedFilter);
            Log.d(TAG, "loadAfterFilterSelect title " + radioHorizontalRecyclerTitle.getText().toString());
            // Reading the resource, parsing the JSON and starting the request all happen off the
            // UI thread. Only the title text and selectedFilter are read from this view.
            ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        String radioSelectedStationsUrl = StreamingHelper.RADIO_URL;
                        if (radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_country))) {
                            // Stored before the lookup so the choice survives even if the request
                            // fails. The fallback below may overwrite it.
                            MusicService.localDataBase.putString("filter_by_country", selectedFilter);
                            if (countriesString == null) {
                                InputStream inputStream = view.custom.RadioHorizontalRecyclerView.this.getContext().getResources().openRawResource(R.raw.countries);
                                try (Scanner scanner = new Scanner(inputStream)) {
                                    // The "\\A" delimiter matches only at the start of input, so
                                    // next() returns the whole stream as one token. The
                                    // try-with-resources block closes the scanner and the stream
                                    // it wraps. An empty resource makes next() throw, and the
                                    // catch below swallows that.
                                    countriesString = scanner.useDelimiter("\\A").next();
                                }
                            }

                            JSONArray countriesArray = new JSONArray(countriesString);
                            for (int k = 0; k < countriesArray.length(); k++) {
                                JSONObject countryObj = countriesArray.getJSONObject(k);
                                // The first name that matches without regard to case wins. Its
                                // "code" field, not the name, goes into the query.
                                if (countryObj.optString("name").equalsIgnoreCase(selectedFilter)) {
                                    Log.d(TAG, "country: " + countryObj.optString("name"));
                                    String countryCode = countryObj.optString("code");
                                    // For a code value "XX" and a stationsMax of 50, this gives
                                    // RADIO_URL +
                                    // "stations/search?countrycode=XX&limit=50&hidebroken=true".
                                    String url = StreamingHelper.RADIO_URL + "stations/search?countrycode=" + countryCode + "&limit=" + Constants.stationsMax + "&hidebroken=true";
                                    int code = Constants.TYPE_CALLBACK.LOADED_FILTER_FOR_RADIO_BY_COUNTRY.getValue();
                                    StreamingHelper.loadRadioStationsByUrl(view.custom.RadioHorizontalRecyclerView.this.getContext(), url, code, musicCallback);
                                    // Returning here skips the fallback below once a match has
                                    // been requested.
                                    return;
                                }
                            }

                            // When no name matches, the first entry of the array is used. Its name
                            // replaces both selectedFilter and the stored preference. An empty
                            // array makes getJSONObject(0) throw, so nothing is loaded.
                            JSONObject countryObj = countriesArray.getJSONObject(0);
                            selectedFilter = countryObj.optString("name");
                            MusicService.localDataBase.putString("filter_by_country", selectedFilter);
                            String countryCode = countryObj.optString("code");
                            String url = StreamingHelper.RADIO_URL + "stations/search?countrycode=" + countryCode + "&limit=" + Constants.stationsMax + "&hidebroken=true";
                            int code = Constants.TYPE_CALLBACK.LOADED_FILTER_FOR_RADIO_BY_COUNTRY.getValue();
                            StreamingHelper.loadRadioStationsByUrl(view.custom.RadioHorizontalRecyclerView.this.getContext(), url, code, musicCallback);

                        } else if (radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_language))) {
                            // The language is saved before the request is built, so it is kept
                            // even if encoding or loading fails.
                            MusicService.localDataBase.putString("filter_by_language", selectedFilter);
                            // The language and codec values go into the query URL-encoded, unlike
                            // the country path, which sends a code from the resource.
                            String url = StreamingHelper.RADIO_URL + "stations/search?language=" + URLEncoder.encode(selectedFilter, "UTF-8") + "&limit=" + Constants.stationsMax + "&hidebroken=true";
                            int code = Constants.TYPE_CALLBACK.LOADED_FILTER_FOR_RADIO_BY_LANGUAGE.getValue();
                            StreamingHelper.loadRadioStationsByUrl(view.custom.RadioHorizontalRecyclerView.this.getContext(), url, code, musicCallback);

                        } else if (radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_codec))) {
                            // Same flow as the language branch. For example, "MP3" encodes
                            // unchanged, and a space in a value would become "+".
                            MusicService.localDataBase.putString("filter_by_codec", selectedFilter);
                            String url = StreamingHelper.RADIO_URL + "stations/search?codec=" + URLEncoder.encode(selectedFilter, "UTF-8") + "&limit=" + Constants.stationsMax + "&hidebroken=true";
                            int code = Constants.TYPE_CALLBACK.LOADED_FILTER_FOR_RADIO_BY_CODEC.getValue();
                            StreamingHelper.loadRadioStationsByUrl(view.custom.RadioHorizontalRecyclerView.this.getContext(), url, code, musicCallback);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wires up the searchable filter dialog and then applies an initial selection: the stored
     * value for this mode, or a default when none is stored. Loading then goes through
     * setSelectedFilter, which fetches only if the strip is expanded.
     */
    private void refreshFiltersAdapter(List<String> items) {
        try {
            // The dialog gets the full item list and the current selection. Its click handler runs
            // later, on the UI thread, each time the user picks an item.
            SearchableSpinnerDialog<String> searchableSpinnerDialog = new SearchableSpinnerDialog<>(getContext(), items, selectedFilter, new OnAdapterItemClickListener() {
                @Override
                public void onItemClick(RecyclerView.Adapter<?> adapter, int position, Object obj) {
                    try {
                        // Picked items are taken as Strings, which matches the List<String> passed
                        // in.
                        selectedFilter = (String) obj;
                        Log.d(TAG, "onItemClick selectedFilter: " + selectedFilter);
                        if (radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_country))) {
                            radioHorizontalRecyclerSubTitle.setVisibility(VISIBLE);
                            radioHorizontalRecyclerSubTitleImage.setVisibility(VISIBLE);
                            radioHorizontalRecyclerSubTitle.setText(selectedFilter);
                        } else if (radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_language))) {
                            radioHorizontalRecyclerSubTitle.setVisibility(VISIBLE);
                            radioHorizontalRecyclerSubTitleImage.setVisibility(VISIBLE);
                            radioHorizontalRecyclerSubTitle.setText(selectedFilter);
                        } else if (radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_codec))) {
                            radioHorizontalRecyclerSubTitle.setVisibility(VISIBLE);
                            radioHorizontalRecyclerSubTitleImage.setVisibility(VISIBLE);
                            radioHorizontalRecyclerSubTitle.setText(selectedFilter);
                        }
                        // Goes through the collapse toggle. From the collapsed state this expands
                        // the strip and, since this is a filter mode, schedules
                        // loadAfterFilterSelect with the new selectedFilter 300 ms later. From the
                        // expanded state it collapses the strip instead.
                        radioHorizontalRecyclerMinimize.performClick();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int position, Object obj) {
                    return false;
                }
            });

            Log.d(TAG, "refreshFiltersAdapter: " + items.size());
            radioHorizontalRecyclerSubTitle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog opens with the value selected at click time, not the one from
                    // when it was built.
                    searchableSpinnerDialog.show(selectedFilter);
                }
            });

            radioHorizontalRecyclerSubTitleImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The icon forwards to the subtitle so both open the same dialog.
                    radioHorizontalRecyclerSubTitle.performClick();
                }
            });

            if(radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_country))) {
                // A null or empty stored value counts as "no preference" and falls through to the
                // default.
                if(MusicService.localDataBase.getString("filter_by_country") != null && MusicService.localDataBase.getString("filter_by_country").length() > 0) {
                    setSelectedFilter(MusicService.localDataBase.getString("filter_by_country"), radioFilterSelectedCallback);
                } else {
                    // Country mode defaults to the first item of the list. An empty list throws
                    // here, and the outer catch swallows it, so no selection is made.
                    setSelectedFilter(items.get(0), radioFilterSelectedCallback);
                }
            } else if(radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_language))) {
                if(MusicService.localDataBase.getString("filter_by_language") != null && MusicService.localDataBase.getString("filter_by_language").length() > 0) {
                    setSelectedFilter(MusicService.localDataBase.getString("filter_by_language"), radioFilterSelectedCallback);
                } else {
                    // Language and codec modes use fixed defaults instead of items. Those defaults
                    // are sent as is, whether or not they appear in the list.
                    setSelectedFilter("english", radioFilterSelectedCallback);
                }
            } else if(radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_codec))) {
                if(MusicService.localDataBase.getString("filter_by_codec") != null && MusicService.localDataBase.getString("filter_by_codec").length() > 0) {
                    setSelectedFilter(MusicService.localDataBase.getString("filter_by_codec"), radioFilterSelectedCallback);
                } else {
                    setSelectedFilter("MP3", radioFilterSelectedCallback);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Walks down the ContextWrapper chain through getBaseContext until it finds an Activity. It
     * returns null for a null context or a chain that ends without one.
     */
    private Activity scanForActivity(Context cont) {
        if (cont == null) {
            return  null;
        } else if (cont instanceof Activity) {
            return (Activity) cont;
        } else if (cont instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper) cont).getBaseContext());
        }

        return null;
    }

    /**
     * Dims the whole view to half opacity when disabled and passes the flag to the current
     * adapter, if any. The cast assumes that adapter is a RadioStationsAdapter, as every adapter
     * built in this class is.
     */
    public void disable(boolean disabled) {
        try {
            this.disabled = disabled;
            Log.d(TAG, "disable: " + disabled);
            setAlpha(disabled ? 0.5f : 1.0f);
            if(radioHorizontalRecyclerStations != null && radioHorizontalRecyclerStations.getAdapter() != null) {
                ((RadioStationsAdapter)radioHorizontalRecyclerStations.getAdapter()).setDisabled(disabled);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the sorted copy made in setRadioStations, or null before the first call.
     */
    public StreamingPlaylist getRadioStations() {
        return streamingPlaylist;
    }

    public RecyclerContainer getRadioStationsRecycler() {
        return radioHorizontalRecyclerStations;
    }

    /**
     * Sends the last stored playlist back through setRadioStations, so it is sorted again and the
     * adapter is rebuilt. Before any stations are set, the playlist is null.
     */
    public void refreshAdapter(OnAdapterItemClickListener onItemClickListener) {
        try {
            Log.d(TAG, "refreshAdapter after sort: " + MusicService.localDataBase.getString("radio_sort_by"));
            setRadioStations(streamingPlaylist, onItemClickListener);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tints the rounded white background with the primary color at the given alpha, then sets the
     * wrapped drawable as this view's background.
     */
    public void setContainerColor(float alpha) {
        try {
            Drawable background = ContextCompat.getDrawable(getContext(), R.drawable.white_rounded);
            Drawable wrapped = DrawableCompat.wrap(background);
            DrawableCompat.setTint(wrapped, ImagesHelper.adjustAlpha(alpha, Constants.primaryColor));
            setBackground(wrapped);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows an empty, non-clickable list (null listener) and hides the count and progress bar. The
     * work is posted so callers on background threads still touch views on the UI thread.
     */
    public void setEmptyRadioStations() {
        try {
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The context check also covers the case where the view has already been
                        // torn down when the post runs.
                        if (radioHorizontalRecyclerStations != null && radioHorizontalRecyclerStations.getContext() != null) {
                            Log.d(TAG, "setEmptyRadioStations " + radioHorizontalRecyclerTitle.getText().toString());
                            RadioStationsAdapter adapter = new RadioStationsAdapter(radioHorizontalRecyclerStations.getContext(), null, new ArrayList<>(), true);
                            RecyclerContainer.WrapContentLinearLayoutManager layoutManager = new RecyclerContainer.WrapContentLinearLayoutManager(radioHorizontalRecyclerStations.getContext(), RecyclerView.HORIZONTAL, false);
                            radioHorizontalRecyclerStations.showRecycler(adapter, layoutManager);
                            radioHorizontalRecyclerCount.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setFilters(List<String> items, MusicCallback musicCallback) {
        try {
            radioFilterSelectedCallback = musicCallback;
            filters = items;
            Log.d(TAG, "setFilters: " + items.size());
            refreshFiltersAdapter(items);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sorts the playlist on the caller's thread, then posts the adapter rebuild to the UI thread.
     * A new adapter and layout manager are created on each call rather than the old one being
     * updated.
     */
    public void setRadioStations(StreamingPlaylist playlist, OnAdapterItemClickListener onItemClickListener) {
        try {
            this.streamingPlaylist = ArrayHelper.sortStreamingPlayListStations(playlist);
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // isStreamingPossible is given the unsorted argument, while the adapter
                        // below is built from the sorted copy. When it returns false, the empty
                        // list is shown instead.
                        if (radioHorizontalRecyclerStations != null && radioHorizontalRecyclerStations.getContext() != null && StreamingHelper.isStreamingPossible(getContext(), playlist)) {
                            Log.d(TAG, "setRadioStations " + radioHorizontalRecyclerTitle.getText().toString());
                            RadioStationsAdapter adapter = new RadioStationsAdapter(radioHorizontalRecyclerStations.getContext(), onItemClickListener, streamingPlaylist.getPlaylistItems(), true);
                            RecyclerContainer.WrapContentLinearLayoutManager layoutManager = new RecyclerContainer.WrapContentLinearLayoutManager(radioHorizontalRecyclerStations.getContext(), RecyclerView.HORIZONTAL, false);
                            radioHorizontalRecyclerStations.showRecycler(adapter, layoutManager);
                            ((RadioStationsAdapter)radioHorizontalRecyclerStations.getAdapter()).setDisabled(disabled);
                            // String concatenation turns the int size into text. For example, 12
                            // stations show "12".
                            radioHorizontalRecyclerCount.setText("" + streamingPlaylist.getPlaylistItems().size());
                            radioHorizontalRecyclerCount.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        } else if (radioHorizontalRecyclerStations != null && radioHorizontalRecyclerStations.getContext() != null) {
                            // setEmptyRadioStations posts again, so the empty list appears one
                            // message-loop turn after this runnable.
                            setEmptyRadioStations();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Records the filter and callback. It fetches stations only while the list is visible. For a
     * collapsed filter section, the fetch waits until the user expands it through the toggle.
     */
    public void setSelectedFilter(String filter, MusicCallback musicCallback) {
        try {
            Log.d(TAG, "setSelectedFilter: " + filter);
            radioFilterSelectedCallback = musicCallback;
            selectedFilter = filter;
            if(radioHorizontalRecyclerStations.getVisibility() == View.VISIBLE) {
                loadAfterFilterSelect(musicCallback);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the title, which fixes this view's mode, and shows any stored filter in the subtitle.
     * It then decides the starting collapsed state and binds the toggle and title click handlers.
     * Calling it again rebinds both handlers, and the toggle captures the new title.
     */
    public void setTitle(String title) {
        try {
            Log.d(TAG, "setTitle: " + title);
            radioHorizontalRecyclerTitle.setText(title);
            if(radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_country))) {
                // With no stored filter, the subtitle keeps its layout visibility until
                // refreshFiltersAdapter picks a default and the user selects one.
                if(MusicService.localDataBase.getString("filter_by_country") != null && MusicService.localDataBase.getString("filter_by_country").length() > 0) {
                    selectedFilter = MusicService.localDataBase.getString("filter_by_country");
                    radioHorizontalRecyclerSubTitle.setVisibility(VISIBLE);
                    radioHorizontalRecyclerSubTitleImage.setVisibility(VISIBLE);
                    radioHorizontalRecyclerSubTitle.setText(selectedFilter);
                } 
            } else if(radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_language))) {
                if(MusicService.localDataBase.getString("filter_by_language") != null && MusicService.localDataBase.getString("filter_by_language").length() > 0) {
                    selectedFilter = MusicService.localDataBase.getString("filter_by_language");
                    radioHorizontalRecyclerSubTitle.setVisibility(VISIBLE);
                    radioHorizontalRecyclerSubTitleImage.setVisibility(VISIBLE);
                    radioHorizontalRecyclerSubTitle.setText(selectedFilter);
                }
            } else if(radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_codec))) {
                if(MusicService.localDataBase.getString("filter_by_codec") != null && MusicService.localDataBase.getString("filter_by_codec").length() > 0) {
                    selectedFilter = MusicService.localDataBase.getString("filter_by_codec");
                    radioHorizontalRecyclerSubTitle.setVisibility(VISIBLE);
                    radioHorizontalRecyclerSubTitleImage.setVisibility(VISIBLE);
                    radioHorizontalRecyclerSubTitle.setText(selectedFilter);
                }
            }

            // Precedence: a user expand in this instance wins, filter sections start collapsed
            // whatever their stored flag says, and other sections use the stored "minimize_" flag.
            // Otherwise the section starts expanded.
            if(userMaximized) {
                Log.d(TAG, radioHorizontalRecyclerTitle.getText().toString() + " maximized by user");
                radioHorizontalRecyclerStations.setVisibility(View.VISIBLE);
                radioHorizontalRecyclerMinimize.setImageResource(R.drawable.ic_minus_white);
            } else if(radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_country))) {
                progressBar.setVisibility(View.GONE);
                radioHorizontalRecyclerStations.setVisibility(View.GONE);
                radioHorizontalRecyclerMinimize.setImageResource(R.drawable.ic_arrow_down);
                Log.d(TAG, radioHorizontalRecyclerTitle.getText().toString() + " minimized by default");
            } else if(radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_language))) {
                progressBar.setVisibility(View.GONE);
                radioHorizontalRecyclerStations.setVisibility(View.GONE);
                radioHorizontalRecyclerMinimize.setImageResource(R.drawable.ic_arrow_down);
                Log.d(TAG, radioHorizontalRecyclerTitle.getText().toString() + " minimized by default");
            } else if(radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_codec))) {
                progressBar.setVisibility(View.GONE);
                radioHorizontalRecyclerStations.setVisibility(View.GONE);
                radioHorizontalRecyclerMinimize.setImageResource(R.drawable.ic_arrow_down);
                Log.d(TAG, radioHorizontalRecyclerTitle.getText().toString() + " minimized by default");
            } else if(MusicService.localDataBase.getBoolean("minimize_" + title)) {
                progressBar.setVisibility(View.GONE);
                radioHorizontalRecyclerStations.setVisibility(View.GONE);
                radioHorizontalRecyclerMinimize.setImageResource(R.drawable.ic_arrow_down);
                Log.d(TAG, radioHorizontalRecyclerTitle.getText().toString() + " minimized by user");
            } else {
                Log.d(TAG, radioHorizontalRecyclerTitle.getText().toString() + " maximized by default");
                radioHorizontalRecyclerStations.setVisibility(View.VISIBLE);
                radioHorizontalRecyclerMinimize.setImageResource(R.drawable.ic_minus_white);
            }

            // Toggles the station list, updates the icon and persists the collapsed state under
            // the same per-title key read above.
            radioHorizontalRecyclerMinimize.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Log.d(TAG, "radioHorizontalRecyclerMinimize onClick");
                        if(radioHorizontalRecyclerStations.getVisibility() == VISIBLE) {
                            userMaximized = false;
                            radioHorizontalRecyclerStations.setVisibility(GONE);
                            radioHorizontalRecyclerMinimize.setImageResource(R.drawable.ic_arrow_down);
                            MusicService.localDataBase.putBoolean("minimize_" + title, true);
                        } else {
                            userMaximized = true;
                            radioHorizontalRecyclerStations.setVisibility(VISIBLE);
                            radioHorizontalRecyclerMinimize.setImageResource(R.drawable.ic_minus_white);
                            MusicService.localDataBase.putBoolean("minimize_" + title, false);
                            // Only filter sections fetch on expand. Plain sections rely on
                            // stations already given through setRadioStations.
                            if(radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_country))
                                    || radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_language))
                                    || radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_codec))) {

                                // load the stations for the selected filter after a short delay
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs on the UI thread after 300 ms and hands off to the
                                        // thread pool. It uses whatever callback and
                                        // selectedFilter are current when the delay ends.
                                        loadAfterFilterSelect(radioFilterSelectedCallback);
                                    }
                                }, 300);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            radioHorizontalRecyclerTitle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "radioHorizontalRecyclerTitle onClick");
                    // Tapping the title behaves exactly like tapping the collapse icon.
                    radioHorizontalRecyclerMinimize.performClick();
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
