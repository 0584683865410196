package view.custom;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvinix.music_pitcher.R;

import managers.UI.ExtraViewThemeHandler;

import view.containers.ExtraViewContainer;

/**
 * Frame shared by the full-screen panels that ExtraViewContainer opens: the panel's layout under
 * a themed header (view_panel_header) whose Close hides the panel.
 */
abstract class PanelView extends LinearLayout {
    protected ExtraViewContainer extraViewContainer;

    PanelView(Context context, ExtraViewContainer extraViewContainer, int layout, int title) {
        super(context);
        this.extraViewContainer = extraViewContainer;
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        inflate(context, layout, this);
        ((TextView) findViewById(R.id.header_title)).setText(title);
        findViewById(R.id.close).setOnClickListener(v -> extraViewContainer.hideCurrentView());
        ExtraViewThemeHandler.applyCompleteTheming(this, findViewById(R.id.header));
    }
}
