package view.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

import managers.other.BillingHelper;
import managers.other.BillingOfferLogic;

import objects.LifetimeOffer;

/**
 * Lifetime paywall pitch — one price, one ask.
 *
 * The hero price + optional "was / you save" pair are bound from
 * {@link BillingHelper#lifetimePricing()}. The value line against the
 * yearly plan derives from the same pricing, so nothing price-related
 * renders when billing never loaded.
 *
 * The gold accent on the feature icons and title marks it as the
 * lifetime offer.
 */
public class LifetimeView extends RelativeLayout {

    /** Feature rows whose icons get the gold tint. */
    private static final int[] FEATURE_ROWS = {
            R.id.row_frequencies,
            R.id.row_base_hz,
            R.id.row_eq,
            R.id.row_no_ads,
            R.id.row_skins,
            R.id.row_extras,
            R.id.row_radio_stations,
            R.id.row_radio_search,
            R.id.row_radio_conversion,
    };

    private final String TAG = LifetimeView.class.getName();

    private final LovelyCustomDialog dialog;
    /** Lifetime pricing, or null when billing is unavailable. */
    private LifetimeOffer.Pricing pricing;

    public LifetimeView(Context context, LovelyCustomDialog dialog) {
        super(context);
        this.dialog = dialog;
        inflate(getContext(), R.layout.view_lifetime, this);
        bindTitle();
        styleFeatures();
        bind();
    }

    /** Analytics "offer shown" payload — same resolution bind() uses. */
    public String shownOffer() {
        // Null pricing gives "none", matching the unavailable state that bind() shows.
        return pricing == null ? "none" : pricing.analyticsOffer();
    }

    /**
     * Renders the title as the app name followed by the lifetime word
     * in gold, built as one spannable line.
     */
    private void bindTitle() {
        try {
            TextView titleLine = (TextView) findViewById(R.id.lifetime_title_line);
            if (titleLine == null) return;
            String appName = getContext().getString(com.art.colorparser.R.string.app_name);
            String lifetime = getContext().getString(R.string.lifetime_word);
            SpannableString title = new SpannableString(appName + " " + lifetime);
            title.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.lifetime_gold)),
                    appName.length() + 1,
                    title.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleLine.setText(title);
            // Screen readers read the full phrase as one.
            titleLine.setContentDescription(appName + " " + lifetime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tints the feature row icons and the radio section title gold,
     * and hides the base Hz and extras rows.
     */
    private void styleFeatures() {
        try {
            ColorStateList gold = ColorStateList.valueOf(
                    ContextCompat.getColor(getContext(), R.color.lifetime_gold));
            for (int rowId : FEATURE_ROWS) {
                View row = findViewById(rowId);
                // Only TextView rows are tinted, because the compound-drawable tint is what colors
                // their icons.
                if (row instanceof TextView) {
                    ((TextView) row).setCompoundDrawableTintList(gold);
                }
            }
            TextView radioTitle = (TextView) findViewById(R.id.radio_section_title);
            if (radioTitle != null) {
                radioTitle.setTextColor(gold);
            }
            // These rows are hidden after tinting, so they stay in the tint list without showing.
            setGone(R.id.row_base_hz);
            setGone(R.id.row_extras);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setGone(int id) {
        View v = findViewById(id);
        if (v != null) {
            v.setVisibility(GONE);
        }
    }

    private void bind() {
        BillingHelper bm = getBillingManager();
        // Both null billing and null pricing lead to the unavailable state below.
        pricing = bm != null ? bm.lifetimePricing() : null;

        TextView launchBadge = (TextView) findViewById(R.id.lifetime_launch);
        TextView fullPrice = (TextView) findViewById(R.id.lifetime_full_price);
        TextView price = (TextView) findViewById(R.id.lifetime_price);
        TextView badge = (TextView) findViewById(R.id.lifetime_discount);
        TextView annualValue = (TextView) findViewById(R.id.lifetime_value_line);
        View priceRow = findViewById(R.id.lifetime_price_row);
        View once = findViewById(R.id.lifetime_once);
        View unavailable = findViewById(R.id.lifetime_unavailable);
        View ctaFrame = findViewById(R.id.lifetime_cta_frame);
        CustomButton cta = (CustomButton) findViewById(R.id.lifetime_cta);

        // Clip the CTA's children to the frame's rounded outline.
        ctaFrame.setClipToOutline(true);

        if (pricing == null) {
            // Billing never loaded: the button is dead, so say so
            // instead of showing a price.
            priceRow.setVisibility(GONE);
            once.setVisibility(GONE);
            unavailable.setVisibility(VISIBLE);
            cta.setText(R.string.lifetime_cta_plain);
            // The click handler is still set below, but a disabled button never calls it.
            cta.setEnabled(false);
            ctaFrame.setAlpha(0.5f);
            // dead button reads dead, no shine sweeping over it
            findViewById(R.id.lifetime_cta_shine).setVisibility(GONE);
        } else {
            price.setText(pricing.price);
            // was/saved only make sense when the list price genuinely
            // differs from the hero price
            boolean onSale = pricing.launch
                    && pricing.fullPrice != null
                    && !pricing.fullPrice.equals(pricing.price);
            if (onSale) {
                // struck-through list price
                fullPrice.setText(pricing.fullPrice);
                fullPrice.setPaintFlags(fullPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                fullPrice.setVisibility(VISIBLE);
                priceRow.setContentDescription(getContext().getString(
                        R.string.lifetime_price_sale_cd, pricing.price, pricing.fullPrice));
            } else {
                fullPrice.setVisibility(GONE);
                priceRow.setContentDescription(pricing.price);
            }
            // Off sale the percent is forced to 0, so the badge stays hidden whatever
            // discountPercent returns.
            int percent = onSale ? pricing.discountPercent() : 0;
            if (percent > 0) {
                badge.setText(getContext().getString(R.string.lifetime_discount, percent));
                badge.setVisibility(VISIBLE);
            }
            if (pricing.launch) {
                // show the end date when one is known
                launchBadge.setText(pricing.endTimeMs != null
                        ? getContext().getString(R.string.lifetime_launch_ends,
                        DateFormat.getDateInstance(DateFormat.MEDIUM)
                                .format(new Date(LifetimeOffer.lastValidDayMs(pricing.endTimeMs))))
                        : getContext().getString(R.string.lifetime_launch));
                launchBadge.setVisibility(VISIBLE);
            }
            bindValueLine(bm, annualValue);
            // Button always names its price.
            cta.setText(getContext().getString(R.string.lifetime_cta, pricing.price));
        }

        cta.setOnClickListener(v -> {
            try {
                BillingHelper manager = getBillingManager();
                // Dismissing happens whether or not the purchase sheet opened.
                if (manager == null || !manager.requestLifetimePayment()) {
                    // Billing not ready: there is no purchase sheet to show.
                    Log.d(TAG, "lifetime purchase not launched");
                }
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        findViewById(R.id.lifetime_cancel).setOnClickListener(v -> dismiss());
    }

    /**
     * The value line comparing lifetime with the yearly plan. Only
     * renders when the yearly plan loaded and the comparison yields a
     * non-zero number of half years.
     */
    private void bindValueLine(BillingHelper bm, TextView valueLine) {
        try {
            if (bm == null || valueLine == null || !bm.hasYearlyPlan()) return;
            long yearlyMicros = bm.displayPriceMicros(BillingOfferLogic.PlanType.YEARLY);
            // compare against the list price when there is one
            long lifetimeMicros = pricing.fullPriceMicros != null
                    ? pricing.fullPriceMicros : pricing.priceMicros;
            int halfYears = LifetimeOffer.yearlyEquivalentHalfYears(lifetimeMicros, yearlyMicros);
            // Zero half years means no useful comparison, so the line stays hidden.
            if (halfYears == 0) return;
            // At most one fraction digit, no trailing zero.
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMinimumFractionDigits(0);
            nf.setMaximumFractionDigits(1);
            // Half years become years with one decimal; for example, 5 half years shows 2.5 and 4
            // shows 2.
            String years = nf.format(halfYears / 2.0);
            valueLine.setText(getContext().getString(R.string.lifetime_value_line, years));
            valueLine.setVisibility(VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismiss() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BillingHelper getBillingManager() {
        try {
            // A context that is not Main fails the cast and returns null, which counts as billing
            // unavailable.
            return ((Main) getContext()).billingManager;
        } catch (Exception e) {
            return null;
        }
    }
}
