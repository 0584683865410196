/*
 * Builds a section of switches, each mirroring a boolean stored in MusicService.localDataBase.
 * Most switches show the inverse of a key such as hide_bypass or artist_as_list, so a checked
 * switch means the item is shown. Only the staggered-grid switch shows its key directly. Each
 * click flips the stored key, then asks the Main activity to refresh the affected pages, so these
 * handlers need the context to be a Main. updateState reads every key again and null-checks each
 * switch, so it works with whichever rows were built.
 */
package view.custom.menu.sections;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;

import managers.UI.PlayerUiHelper;

import view.custom.menu.BaseMenuSection;
import view.custom.menu.MenuSectionType;

public class DesignMenuSection extends BaseMenuSection {
    
    private SwitchCompat recentSwitch;
    private SwitchCompat bypassIndicatorSwitch;
    private SwitchCompat showSongArtSwitch;
    private SwitchCompat showArtistsGridSwitch;
    private SwitchCompat showAlbumsGridSwitch;
    private SwitchCompat staggeredGridSwitch;
    private LinearLayout staggeredContainer;
    
    @Override
    protected void createSectionContent(LayoutInflater inflater, LinearLayout container) {
        // Create bypass indicator toggle
        createBypassIndicatorToggle(inflater, container);
        
        // Create song art display toggle
        createSongArtToggle(inflater, container);
    }
    
    /**
     * The switch starts as the inverse of hide_bypass: with the key false, the switch starts
     * checked.
     */
    private void createBypassIndicatorToggle(LayoutInflater inflater, LinearLayout container) {
        View toggleView = inflater.inflate(R.layout.menu_item_switch, container, false);
        bypassIndicatorSwitch = toggleView.findViewById(R.id.menu_switch);
        bypassIndicatorSwitch.setText(getStringByVersion(R.string.bypass_show_title));
        
        TextView tipText = toggleView.findViewById(R.id.menu_tip);
        tipText.setText(getStringByVersion(R.string.bypass_show_tip));
        
        // Set initial state
        bypassIndicatorSwitch.setChecked(!MusicService.localDataBase.getBoolean("hide_bypass"));
        
        // Flips the stored key instead of copying isChecked(). The switch starts as the key's
        // inverse and each click toggles both, so they stay in step. If the context is not Main,
        // the cast throws after the key has been written, and the catch only logs the error.
        bypassIndicatorSwitch.setOnClickListener(v -> {
            try {
                MusicService.localDataBase.putBoolean("hide_bypass", !MusicService.localDataBase.getBoolean("hide_bypass"));
                PlayerUiHelper.notifyAllAdapters(new WeakReference<>((Main) context));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        
        container.addView(toggleView);
    }
    
    private void createSongArtToggle(LayoutInflater inflater, LinearLayout container) {
        View toggleView = inflater.inflate(R.layout.menu_item_switch, container, false);
        showSongArtSwitch = toggleView.findViewById(R.id.menu_switch);
        showSongArtSwitch.setText(getStringByVersion(R.string.song_album_show));
        
        TextView tipText = toggleView.findViewById(R.id.menu_tip);
        tipText.setText(getStringByVersion(R.string.song_album_show_tip));
        
        // Set initial state
        showSongArtSwitch.setChecked(!MusicService.localDataBase.getBoolean("hide_album_art"));
        
        // Uses the same flip-then-refresh pattern on hide_album_art. notifyAllAdapters receives
        // Main only through a WeakReference.
        showSongArtSwitch.setOnClickListener(v -> {
            try {
                MusicService.localDataBase.putBoolean("hide_album_art", !MusicService.localDataBase.getBoolean("hide_album_art"));
                PlayerUiHelper.notifyAllAdapters(new WeakReference<>((Main) context));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        
        container.addView(toggleView);
    }
    
    /**
     * The switch is checked when artist_as_list is false, meaning artists are shown as a grid.
     */
    private void createArtistsGridToggle(LayoutInflater inflater, LinearLayout container) {
        View toggleView = inflater.inflate(R.layout.menu_item_switch, container, false);
        showArtistsGridSwitch = toggleView.findViewById(R.id.menu_switch);
        showArtistsGridSwitch.setText(getStringByVersion(R.string.artists_list_grid));
        
        TextView tipText = toggleView.findViewById(R.id.menu_tip);
        tipText.setText(getStringByVersion(R.string.artists_list_grid_tip));
        
        // Set initial state (inverted)
        showArtistsGridSwitch.setChecked(!MusicService.localDataBase.getBoolean("artist_as_list"));
        
        // There is no try/catch here, so an exception from the Main cast or from the page calls
        // leaves the click handler. The staggered row is checked again last, from the switches'
        // new checked states.
        showArtistsGridSwitch.setOnClickListener(v -> {
            MusicService.localDataBase.putBoolean("artist_as_list", !MusicService.localDataBase.getBoolean("artist_as_list"));
            ((Main) context).artistsPage.localSongsGrid = null;
            ((Main) context).artistsPage.setArtistGridAdapter(true);
            updateStaggeredGridVisibility();
        });
        
        container.addView(toggleView);
    }
    
    /**
     * Mirrors the artists toggle, using album_as_list and albumsPage.
     */
    private void createAlbumsGridToggle(LayoutInflater inflater, LinearLayout container) {
        View toggleView = inflater.inflate(R.layout.menu_item_switch, container, false);
        showAlbumsGridSwitch = toggleView.findViewById(R.id.menu_switch);
        showAlbumsGridSwitch.setText(getStringByVersion(R.string.albums_list_grid));
        
        TextView tipText = toggleView.findViewById(R.id.menu_tip);
        tipText.setText(getStringByVersion(R.string.albums_list_grid_tip));
        
        // Set initial state (inverted)
        showAlbumsGridSwitch.setChecked(!MusicService.localDataBase.getBoolean("album_as_list"));
        
        showAlbumsGridSwitch.setOnClickListener(v -> {
            MusicService.localDataBase.putBoolean("album_as_list", !MusicService.localDataBase.getBoolean("album_as_list"));
            ((Main) context).albumsPage.localSongsGrid = null;
            ((Main) context).albumsPage.setAlbumGridAdapter(true);
            updateStaggeredGridVisibility();
        });
        
        container.addView(toggleView);
    }
    
    private void createStaggeredGridToggle(LayoutInflater inflater, LinearLayout container) {
        View toggleView = inflater.inflate(R.layout.menu_item_switch, container, false);
        // The root view is kept so that updateStaggeredGridVisibility can show or hide the whole
        // row.
        staggeredContainer = (LinearLayout) toggleView;
        staggeredGridSwitch = toggleView.findViewById(R.id.menu_switch);
        staggeredGridSwitch.setText(getStringByVersion(R.string.staggered_grid));
        
        TextView tipText = toggleView.findViewById(R.id.menu_tip);
        tipText.setText(getStringByVersion(R.string.staggered_grid_tip));
        
        // Set initial state
        staggeredGridSwitch.setChecked(MusicService.localDataBase.getBoolean("staggered_grid"));
        
        // The staggered_grid key affects both pages, so both cached grids are cleared and both
        // adapters are set again.
        staggeredGridSwitch.setOnClickListener(v -> {
            MusicService.localDataBase.putBoolean("staggered_grid", !MusicService.localDataBase.getBoolean("staggered_grid"));
            ((Main) context).albumsPage.localSongsGrid = null;
            ((Main) context).artistsPage.localSongsGrid = null;
            ((Main) context).artistsPage.setArtistGridAdapter(true);
            ((Main) context).albumsPage.setAlbumGridAdapter(true);
        });
        
        // Visibility changes here only if both grid switches already exist; otherwise the row
        // keeps the visibility it was inflated with.
        container.addView(toggleView);
        
        // Set initial visibility
        updateStaggeredGridVisibility();
    }
    
    private void createRecentToggle(LayoutInflater inflater, LinearLayout container) {
        View toggleView = inflater.inflate(R.layout.menu_item_switch, container, false);
        recentSwitch = toggleView.findViewById(R.id.menu_switch);
        recentSwitch.setText(getStringByVersion(R.string.recent_header));
        
        // Hide tip for recent switch
        TextView tipText = toggleView.findViewById(R.id.menu_tip);
        // The recent row shows only its switch label and no tip.
        tipText.setVisibility(View.GONE);
        
        // Set initial state
        recentSwitch.setChecked(!MusicService.localDataBase.getBoolean("hide_recent"));
        
        // Flips hide_recent and refreshes the main page list. Any error, including a failed Main
        // cast, is logged after the key has been written.
        recentSwitch.setOnClickListener(v -> {
            try {
                MusicService.localDataBase.putBoolean("hide_recent", !MusicService.localDataBase.getBoolean("hide_recent"));
                ((Main) context).mainPage.setListAdapter(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        
        container.addView(toggleView);
    }
    
    /**
     * Shows the row when at least one grid switch is checked. For example, if artist_as_list is
     * true and album_as_list is false, the albums switch is checked and the row is visible.
     * Nothing happens until all three views exist.
     */
    private void updateStaggeredGridVisibility() {
        if (staggeredContainer != null && showArtistsGridSwitch != null && showAlbumsGridSwitch != null) {
            boolean shouldShow = showArtistsGridSwitch.isChecked() || showAlbumsGridSwitch.isChecked();
            staggeredContainer.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * setChecked does not fire the OnClickListener, so this refresh never writes back to storage.
     */
    @Override
    public void updateState() {
        if (recentSwitch != null) {
            recentSwitch.setChecked(!MusicService.localDataBase.getBoolean("hide_recent"));
        }
        
        if (bypassIndicatorSwitch != null) {
            bypassIndicatorSwitch.setChecked(!MusicService.localDataBase.getBoolean("hide_bypass"));
        }
        
        if (showSongArtSwitch != null) {
            showSongArtSwitch.setChecked(!MusicService.localDataBase.getBoolean("hide_album_art"));
        }
        
        if (showArtistsGridSwitch != null) {
            showArtistsGridSwitch.setChecked(!MusicService.localDataBase.getBoolean("artist_as_list"));
        }
        
        if (showAlbumsGridSwitch != null) {
            showAlbumsGridSwitch.setChecked(!MusicService.localDataBase.getBoolean("album_as_list"));
        }
        
        if (staggeredGridSwitch != null) {
            staggeredGridSwitch.setChecked(MusicService.localDataBase.getBoolean("staggered_grid"));
        }
        
        // This runs after the grid switches are synced, so the row's visibility follows the stored
        // values rather than older switch states.
        updateStaggeredGridVisibility();
    }
    
    @Override
    public MenuSectionType getSectionType() {
        return MenuSectionType.DESIGN;
    }
    
    @Override
    public int getTitleResId() {
        return R.string.design_menu_header;
    }
}
