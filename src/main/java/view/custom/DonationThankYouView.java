package view.custom;

import android.content.Context;
import android.widget.FrameLayout;

import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;

/**
 * Content of the one-time thank-you dialog shown after a purchase; OK closes the dialog.
 */
public class DonationThankYouView extends FrameLayout {

    public DonationThankYouView(Context context, LovelyCustomDialog dialog) {
        super(context);
        inflate(context, R.layout.view_thank_you, this);
        findViewById(R.id.thanks_ok).setOnClickListener(v -> dialog.dismiss());
    }
}
