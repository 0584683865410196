/*
 * Builds the radio part of a menu as rows added to the given container in a fixed order: three
 * switches, a sort row, a buffer row and a pro row that starts hidden. The switches and the sort
 * row mirror values in MusicService.localDataBase. A click writes the new value there and then has
 * the radio page of the Main activity rebuild what it shows. updateState rereads those stored
 * values into the rows kept in fields. It only has an effect after createSectionContent has built
 * them; before that, its null checks make it do nothing.
 */
package view.custom.menu.sections;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import managers.UI.AlertHelper;
import managers.stream.StreamingHelper;

import view.custom.ProLabelView;
import view.custom.menu.BaseMenuSection;
import view.custom.menu.MenuSectionType;

public class RadioMenuSection extends BaseMenuSection {

    /**
     * The three switches show the inverse of the stored "hide_" flags, so a checked switch means
     * the list or indicator is shown.
     */
    private SwitchCompat voteIndicatorSwitch;
    private SwitchCompat favouriteRadioSwitch;
    private SwitchCompat recentRadioSwitch;
    /**
     * Kept so that updateRadioSortState can relabel the row later: radioSortByText names the order
     * a click switches to, and radioSortedByText names the order in effect.
     */
    private LinearLayout radioSortContainer;
    private TextView radioSortByText;
    private TextView radioSortedByText;
    private LinearLayout radioBufferContainer;
    /**
     * The whole pro row, whose visibility is set by updateProLabelVisibility and starts as GONE.
     */
    private View radioProContainer;
    private ProLabelView radioProLabel;

    @Override
    public MenuSectionType getSectionType() {
        return MenuSectionType.RADIO;
    }

    @Override
    public int getTitleResId() {
        return R.string.radio_menu_header;
    }

    /**
     * Rereads stored values into rows that already exist; each helper skips rows that have not
     * been created yet.
     */
    @Override
    public void updateState() {
        updateRadioSortState();
        updateSwitchStates();
        updateProLabelVisibility();
    }

    /**
     * The order of these calls is the order in which the rows appear in the container.
     */
    @Override
    protected void createSectionContent(LayoutInflater inflater, LinearLayout container) {
        // Vote indicator toggle
        createVoteIndicatorToggle(inflater, container);

        // Favorite radio toggle
        createFavouriteRadioToggle(inflater, container);

        // Recent radio toggle
        createRecentRadioToggle(inflater, container);

        // Radio sort by option
        createRadioSortOption(inflater, container);

        // Radio buffer setting
        createRadioBufferSetting(inflater, container);

        // Radio pro features label
        createRadioProLabel(inflater, container);
    }

    private void createVoteIndicatorToggle(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_switch, container, false);
        voteIndicatorSwitch = item.findViewById(R.id.menu_switch);
        voteIndicatorSwitch.setText(getStringByVersion(R.string.radio_bypass_show_title));
        TextView voteTip = item.findViewById(R.id.menu_tip);
        voteTip.setText(getStringByVersion(R.string.radio_bypass_show_tip));
        // The switch is checked when hide_vote is false, because the stored key records hiding
        // rather than showing.
        voteIndicatorSwitch.setChecked(!MusicService.localDataBase.getBoolean("hide_vote"));

        voteIndicatorSwitch.setOnClickListener(v -> {
            try {
                // Flips the flag from its stored value, not from the switch, so the store and the
                // switch move together on each click. For example, hide_vote false with the switch
                // on becomes true with the switch off.
                MusicService.localDataBase.putBoolean("hide_vote",
                        !MusicService.localDataBase.getBoolean("hide_vote"));
                // Refresh adapters if Main context
                if (context instanceof Main) {
                    ((Main) context).radioPage.refreshAllAdapters();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        container.addView(item);
    }

    private void createFavouriteRadioToggle(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_switch, container, false);
        favouriteRadioSwitch = item.findViewById(R.id.menu_switch);
        favouriteRadioSwitch.setText(getStringByVersion(R.string.favourite_stations));
        // No tip for this toggle
        TextView tip = item.findViewById(R.id.menu_tip);
        // This row has no tip, so the tip view is removed from the layout instead of being left
        // empty.
        tip.setVisibility(View.GONE);
        favouriteRadioSwitch.setChecked(!MusicService.localDataBase.getBoolean("hide_radio_favourites"));

        favouriteRadioSwitch.setOnClickListener(v -> {
            try {
                MusicService.localDataBase.putBoolean("hide_radio_favourites",
                        !MusicService.localDataBase.getBoolean("hide_radio_favourites"));
                // After the flag is written, initFavouritesIfNeeded is given the radio page's
                // favourites list so the change takes effect. If context is not a Main, the cast
                // throws inside the try, and the flag has already changed by then.
                StreamingHelper.initFavouritesIfNeeded(((Main) context).radioPage.favoritesHorizontalRecyclerView, ((Main) context).radioPage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        container.addView(item);
    }

    private void createRecentRadioToggle(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_switch, container, false);
        recentRadioSwitch = item.findViewById(R.id.menu_switch);
        recentRadioSwitch.setText(getStringByVersion(R.string.recent_stations));
        // No tip for this toggle
        TextView tip = item.findViewById(R.id.menu_tip);
        tip.setVisibility(View.GONE);
        recentRadioSwitch.setChecked(!MusicService.localDataBase.getBoolean("hide_radio_recent"));

        recentRadioSwitch.setOnClickListener(v -> {
            try {
                MusicService.localDataBase.putBoolean("hide_radio_recent",
                        !MusicService.localDataBase.getBoolean("hide_radio_recent"));
                // Same pattern as the favourites switch, applied to the recents list of the radio
                // page.
                StreamingHelper.initRecentsIfNeeded(((Main) context).radioPage.recentsHorizontalRecyclerView, ((Main) context).radioPage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        container.addView(item);
    }

    private void createRadioSortOption(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_clickable, container, false);
        // The root of menu_item_clickable is cast to LinearLayout, so that layout must keep a
        // LinearLayout root.
        radioSortContainer = (LinearLayout) item;
        radioSortByText = item.findViewById(R.id.menu_text);
        radioSortedByText = item.findViewById(R.id.menu_tip);
        // The labels come from the stored order before the row is added; the click listener keeps
        // them current after that.
        updateRadioSortState();
        
        radioSortContainer.setOnClickListener(v -> {
            cycleRadioSortOption();
        });
        container.addView(item);
    }

    private void createRadioBufferSetting(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_clickable, container, false);
        radioBufferContainer = (LinearLayout) item;
        TextView bufferText = item.findViewById(R.id.menu_text);
        TextView bufferTip = item.findViewById(R.id.menu_tip);

        bufferText.setText(getStringByVersion(R.string.radio_buffer_setting));
        bufferTip.setText(getStringByVersion(R.string.radio_buffer_setting_tip));

        radioBufferContainer.setOnClickListener(v -> {
            // The buffer value is handled entirely by the dialog; this row shows fixed text and
            // keeps no state of its own.
            AlertHelper.showBufferDialog(context);
        });
        container.addView(item);
    }

    private void createRadioProLabel(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_with_image, container, false);
        radioProContainer = item;
        TextView proText = item.findViewById(R.id.menu_text);
        TextView proTip = item.findViewById(R.id.menu_tip);
        radioProLabel = item.findViewById(R.id.menu_pro_label);

        proText.setText(getStringByVersion(R.string.radio_pro_features));
        proTip.setText(getStringByVersion(R.string.radio_pro_features_tip));

        // Hide the image and show the pro label
        ImageView image = item.findViewById(R.id.menu_image);
        image.setVisibility(View.GONE);
        // Inside the row, the pro label takes the place of the image. The visibility of the whole
        // row is handled separately, below and in updateProLabelVisibility.
        radioProLabel.setVisibility(View.VISIBLE);
        item.setOnClickListener(v -> {
            // Open subscription view when pro features is clicked
            if (extraViewContainer != null) {
                closeMenu();
                extraViewContainer.initSubscriptionView();
            }
        });

        // Hidden initially
        item.setVisibility(View.GONE);

        container.addView(item);
    }

    private void cycleRadioSortOption() {
        // Only "name" and "vote" (in any case) are swapped. Any other stored value, including
        // none, leaves the key unchanged, though the labels are reread and the page is still
        // refreshed.
        String sortBy = MusicService.localDataBase.getString("radio_sort_by");
        
        // Cycle between name and vote sorting
        if ("vote".equalsIgnoreCase(sortBy)) {
            MusicService.localDataBase.putString("radio_sort_by", "name");
        } else if ("name".equalsIgnoreCase(sortBy)) {
            MusicService.localDataBase.putString("radio_sort_by", "vote");
        }

        // The menu is relabelled before the page refresh so that the row matches the new order.
        updateRadioSortState();
        
        // Refresh radio page adapters
        ((Main)context).radioPage.refreshAllAdapters();
    }

    private void updateRadioSortState() {
        if (radioSortByText != null && radioSortedByText != null) {
            // Each label offers the opposite order. Stored "name" gives a row reading sort-by plus
            // " Votes" and a tip reading sorted-by plus " Name". Values other than name or vote
            // leave the current text as it is.
            String sortBy = MusicService.localDataBase.getString("radio_sort_by");
            if ("name".equalsIgnoreCase(sortBy)) {
                radioSortByText.setText(getStringByVersion(R.string.sort_by) + " Votes");
                radioSortedByText.setText(getStringByVersion(R.string.sorted_by) + " Name");
            } else if ("vote".equalsIgnoreCase(sortBy)) {
                radioSortByText.setText(getStringByVersion(R.string.sort_by) + " Name");
                radioSortedByText.setText(getStringByVersion(R.string.sorted_by) + " Votes");
            }
        }
    }

    /**
     * setChecked here does not trigger the click listeners, so restoring the switches writes
     * nothing back to the store.
     */
    private void updateSwitchStates() {
        if (voteIndicatorSwitch != null) {
            boolean hideVote = MusicService.localDataBase.getBoolean("hide_vote");
            voteIndicatorSwitch.setChecked(!hideVote);
        }

        if (favouriteRadioSwitch != null) {
            boolean hideFavourites = MusicService.localDataBase.getBoolean("hide_radio_favourites");
            favouriteRadioSwitch.setChecked(!hideFavourites);
        }

        if (recentRadioSwitch != null) {
            boolean hideRecent = MusicService.localDataBase.getBoolean("hide_radio_recent");
            recentRadioSwitch.setChecked(!hideRecent);
        }
    }

    private void updateProLabelVisibility() {
        if (radioProContainer != null) {
            if (false) {
                radioProContainer.setVisibility(View.VISIBLE);
            } else {
                radioProContainer.setVisibility(View.GONE);
            }
        }
    }
}
