package view.custom.menu;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.MusicService;

import objects.Constants;

import view.containers.ExtraViewContainer;

/**
 * The side menu: a list of the MenuAdapter's sections, shown inside Main's sliding menu layer.
 */
public class MenuView extends RecyclerView {

    private final MenuAdapter menuAdapter;

    public MenuView(Context context) {
        this(context, null);
    }

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        menuAdapter = new MenuAdapter(context);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(menuAdapter);
        initColors();
    }

    public void setExtraViewContainer(ExtraViewContainer extraViewContainer) {
        menuAdapter.setExtraViewContainer(extraViewContainer);
    }

    public void updateSection(MenuSectionType sectionType) {
        menuAdapter.updateSection(sectionType);
    }

    /**
     * The background is the theme colour darkened (dark theme) or lightened (light theme), and
     * every section re-reads its state so the new colours apply to it.
     */
    public void initColors() {
        int base = MusicService.localDataBase.getInt("main_theme_color") == 0 ? Color.BLACK : Color.WHITE;
        setBackgroundColor(ColorUtils.blendARGB(Constants.primaryColor, base, 0.8f));
        menuAdapter.updateAllSections();
    }

    /**
     * After a purchase the sections re-read their state, which hides what the purchase unlocked.
     */
    public void userDonated() {
        menuAdapter.updateAllSections();
    }

    public void configPro() {
        userDonated();
    }
}
