/*
 * Builds the about panel from the credits layout and fills its version line with the installed
 * package's versionName, formatted through panel_credits_version.
 */
package view.custom;

import android.content.Context;
import android.widget.TextView;

import com.pelvinix.music_pitcher.R;

import view.containers.ExtraViewContainer;

/**
 * About panel: the app's name and installed version and the libraries it is built on.
 */
public class CreditsView extends PanelView {

    public CreditsView(Context context, ExtraViewContainer extraViewContainer) {
        super(context, extraViewContainer, R.layout.view_credits, R.string.panel_credits_header);
        // A failed package lookup or a missing version view is only printed, and the version line
        // keeps its layout text.
        try {
            String version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.credits_version)).setText(getContext().getString(R.string.panel_credits_version, version));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
