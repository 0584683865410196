package view.custom;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelvinix.music_pitcher.BuildConfig;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;

import managers.other.BillingHelper;

/**
 * Content of the subscription dialog: the two plans of this build, each starting the billing
 * flow of BillingHelper for its product id. The purchase result arrives in BillingHelper.
 */
public class SubscriptionView extends FrameLayout {

    public SubscriptionView(Context context, LovelyCustomDialog dialog) {
        super(context);
        inflate(context, R.layout.view_subscription, this);
        ((TextView) findViewById(R.id.sub_benefits)).setText(R.string.subscription_benefits);
        // Only the radio build registers subscription products (BillingHelper constructor).
        String monthly = BuildConfig.RADIO ? BillingHelper.radioSubId : BillingHelper.pureSubId;
        String full = BuildConfig.RADIO ? BillingHelper.radioSubAndInAppId : BillingHelper.pureSubAndInAppId;
        findViewById(R.id.sub_monthly).setOnClickListener(v -> subscribe(dialog, monthly));
        findViewById(R.id.sub_full).setOnClickListener(v -> subscribe(dialog, full));
        findViewById(R.id.sub_later).setOnClickListener(v -> dialog.dismiss());
    }

    private void subscribe(LovelyCustomDialog dialog, String sku) {
        dialog.dismiss();
        ((Main) getContext()).billingManager.requestSubPayment(sku);
    }
}
