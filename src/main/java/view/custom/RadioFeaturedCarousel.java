/*
 * Shows radio stations as a horizontally scrolling strip of cards that snap one page at a time,
 * and reports taps back through a Listener with each station's position in the source playlist.
 * setStations copies a station list and a matching list of playlist positions, then refreshes the
 * adapter, and hides the view when there are no stations. Holder's constructor builds one card's
 * layout in code, and bind fills its text, loads the logo with Glide and sets the click handlers.
 * The listener field is read at tap time, so it can be set or replaced after cards are bound;
 * while it is null, taps and long presses do nothing.
 */
package view.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import managers.UI.Design;

import objects.DesignPalette;
import objects.StreamingPlaylistItem;

/**
 * Featured radio carousel.
 *
 * <p>A horizontal {@link RecyclerView} with page-sized snapped cards: a large
 * logo with a gradient background derived from the app primary color, a "Featured #N"
 * accent, the station name, its tags, and a prominent Listen action. Cards map back to the
 * source playlist position so the player always opens on the selected station; swiping
 * between cards does not start playback by itself.</p>
 */
public class RadioFeaturedCarousel extends RecyclerView {

    /**
     * Callbacks receive the playlist position taken from the matching index of the positions list,
     * not the card index, whenever that list has an entry for the card.
     */
    public interface Listener {
        /** A card (or its Listen action) was pressed. */
        void onPlay(int position, StreamingPlaylistItem item);

        /** Long press on a card. */
        void onMenu(int position, StreamingPlaylistItem item);
    }

    /** Card height in dp. */
    public static final int CARD_HEIGHT_DP = 164;

    /**
     * Stations in display order; getItemCount is this list's size, so a shorter positions list
     * never limits how many cards are shown.
     */
    private final List<StreamingPlaylistItem> items = new ArrayList<>();
    /** Source playlist position for each displayed item (station names need not be unique). */
    private final List<Integer> positions = new ArrayList<>();

    /**
     * May be null; each click handler checks it when the click happens.
     */
    private Listener listener;

    public RadioFeaturedCarousel(Context context) {
        super(context);
        setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        // Lets cards scroll through the side padding instead of being cut off at it, while the
        // first and last cards still rest inset by the padding.
        setClipToPadding(false);
        int sidePadding = Design.dpi(context, 12);
        setPadding(sidePadding, Design.dpi(context, 6), sidePadding, Design.dpi(context, 10));
        // Makes a fling settle with one card snapped into place instead of stopping between cards.
        new PagerSnapHelper().attachToRecyclerView(this);
        setAdapter(new Adapter());
        // Hidden until setStations supplies at least one station.
        setVisibility(GONE);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Both lists are copied into the fields, so later adds or removes on the caller's lists are
     * not shown, and a null list counts as empty. The two lists are matched by index; a station
     * without a matching position reports its own card index instead.
     */
    public void setStations(List<StreamingPlaylistItem> stations, List<Integer> positionsInPlaylist) {
        items.clear();
        positions.clear();
        if (stations != null) items.addAll(stations);
        if (positionsInPlaylist != null) positions.addAll(positionsInPlaylist);
        // Rebinds every card, which also rebuilds each card's click handlers with the new
        // positions.
        getAdapter().notifyDataSetChanged();
        setVisibility(items.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * Before the first layout, getWidth() is 0, so the screen width is used. Example: a 400dp-wide
     * carousel gives min(400 − 56, 440) = 344dp per card. That leaves 56dp for the side padding
     * and a peek of the next card. Any view wider than 496dp caps cards at 440dp.
     */
    private int cardWidth(Context context) {
        int available = getWidth() > 0 ? getWidth()
                : context.getResources().getDisplayMetrics().widthPixels;
        // Show a full card plus a peek of the next one.
        return Math.min(available - Design.dpi(context, 56), Design.dpi(context, 440));
    }

    /**
     * Builds a styled multi-line label with end ellipsis. The ellipsis only takes effect where a
     * caller also sets setMaxLines: name uses 2 lines and tags uses 1, while rank and listen set
     * no limit.
     */
    private static TextView text(Context context, float sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setTypeface(bold ? Design.bold() : Design.medium());
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setSingleLine(false);
        return view;
    }

    private final class Adapter extends RecyclerView.Adapter<Holder> {
        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(parent.getContext());
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // The adapter position is passed as the card index; bind uses it both for the
            // "Featured" number and as the fallback playlist position.
            holder.bind(items.get(position), position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private final class Holder extends RecyclerView.ViewHolder {
        final LinearLayout card;
        final RoundedImageView logo;
        final TextView rank, name, tags, listen;

        Holder(Context context) {
            // The card itself is the holder's itemView, a LinearLayout that is cast back at the
            // next assignment.
            super(new LinearLayout(context));
            DesignPalette p = Design.palette();
            card = (LinearLayout) itemView;
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            int pad = Design.dpi(context, 14);
            card.setPadding(pad, pad, pad + Design.dpi(context, 4), pad);
            // Gradient surface built from the app primary color.
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{DesignPalette.alpha(p.primary, 0.55f), p.s1});
            gradient.setCornerRadius(Design.dp(context, 24));
            card.setBackground(Design.pressable(gradient, p));
            // Clips the card's children to the outline of its background, so the logo and text
            // stay inside the rounded corners.
            card.setClipToOutline(true);

            logo = new RoundedImageView(context);
            logo.setCornerRadius(Design.dp(context, 18));
            logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            logo.setBackground(Design.rounded(context, Color.WHITE, 18));
            // Hidden from accessibility because bind sets the station name as the whole card's
            // content description.
            logo.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            int logoSize = Design.dpi(context, 136);
            card.addView(logo, new LinearLayout.LayoutParams(logoSize, logoSize));

            LinearLayout body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);
            // A width of 0 with weight 1 gives the text column whatever is left beside the 136dp
            // logo, so long names wrap or ellipsize instead of pushing the card wider.
            LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            bodyLp.setMarginStart(Design.dpi(context, 14));
            card.addView(body, bodyLp);

            rank = text(context, 12, p.primaryText, true);
            rank.setAllCaps(true);
            rank.setLetterSpacing(0.06f);
            body.addView(rank);

            name = text(context, 19, p.fg, true);
            name.setMaxLines(2);
            name.setPadding(0, Design.dpi(context, 4), 0, Design.dpi(context, 2));
            body.addView(name);

            tags = text(context, 13, p.fg2, false);
            tags.setMaxLines(1);
            body.addView(tags);

            // Inline Listen action (primary).
            listen = text(context, 14, p.onPrimary, true);
            listen.setText(R.string.ds_listen);
            listen.setGravity(Gravity.CENTER);
            listen.setPadding(Design.dpi(context, 10), 0, Design.dpi(context, 14), 0);
            listen.setBackground(Design.pill(context, p.primary));
            Drawable play = ContextCompat.getDrawable(context, R.drawable.ms_play_arrow_fill);
            if (play != null) {
                // mutate() lets the tint change only this copy, not other users of the same
                // drawable resource.
                play = play.mutate();
                play.setTint(p.onPrimary);
                int dp18 = Design.dpi(context, 18);
                // Bounds must be set by hand because setCompoundDrawablesRelative, unlike its
                // intrinsic-bounds variant, uses the drawable's current bounds.
                play.setBounds(0, 0, dp18, dp18);
                listen.setCompoundDrawablesRelative(play, null, null, null);
                listen.setCompoundDrawablePadding(Design.dpi(context, 4));
            }
            LinearLayout.LayoutParams listenLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Design.dpi(context, 34));
            listenLp.topMargin = Design.dpi(context, 10);
            body.addView(listen, listenLp);

            // The width is fixed when the holder is created. A recycled holder keeps it even if
            // the carousel is resized later, and holders made before the first layout are sized
            // from the screen width.
            int widthForCard = cardWidth(context);
            int cardHeight = Design.dpi(context, CARD_HEIGHT_DP);
            ViewGroup.LayoutParams itemLp = new RecyclerView.LayoutParams(widthForCard, cardHeight);
            ((RecyclerView.LayoutParams) itemLp).setMarginEnd(Design.dpi(context, 10));
            card.setLayoutParams(itemLp);
        }

        void bind(StreamingPlaylistItem item, int index) {
            Context context = itemView.getContext();
            // Example: with positions [7, 2], card 0 reports 7 and card 1 reports 2, while a third
            // card, which has no entry, reports 2 (its own index).
            final int sourceIndex = index < positions.size() ? positions.get(index) : index;
            // The index is zero-based, so the first card shows rank 1.
            rank.setText(context.getString(R.string.ds_featured_rank, index + 1));
            name.setText(item.getItemName());
            // Turns comma-separated tags into a middle-dot list: "rock,jazz" becomes "rock ·
            // jazz". Null or empty tags hide the line.
            String tagText = item.getItemTags() == null ? "" : item.getItemTags().replace(",", " · ");
            tags.setText(tagText);
            tags.setVisibility(TextUtils.isEmpty(tagText) ? GONE : VISIBLE);
            card.setContentDescription(item.getItemName());

            // An exception thrown while starting the load is printed and swallowed, so the card
            // still shows its text. A load that fails later shows radio_banner instead.
            try {
                Glide.with(context).load(item.getItemIcon())
                        .error(R.drawable.radio_banner)
                        .centerCrop()
                        .into(logo);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Handlers are replaced on every bind so a recycled holder captures the current item
            // and sourceIndex, not those of the station it showed before.
            card.setOnClickListener(v -> {
                if (listener != null) listener.onPlay(sourceIndex, item);
            });
            // The Listen pill forwards to the card's click, so both go through the same onPlay
            // call.
            listen.setOnClickListener(v -> card.performClick());
            card.setOnLongClickListener(v -> {
                if (listener != null) listener.onMenu(sourceIndex, item);
                // Returning false when no listener is set leaves the long press unconsumed.
                return listener != null;
            });
        }
    }
}
