/*
 * Turns a StoreCatalog into one flat list of typed Row entries and renders each as a RecyclerView
 * item. setCatalog and setCategory rebuild the rows through apply: a new catalog always triggers a
 * full refresh, while a category switch is diffed by row id. Featured cards live in a nested
 * FeaturedAdapter that shares bindPartner, the accent colors and the measured row width with the
 * outer list. spanSize and keyAt let a grid layout and an impression recorder query the same rows.
 * Taps and chip picks are only reported through Listener, so nothing here changes the category on
 * its own.
 */
package view.store;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import managers.UI.AlertHelper;
import managers.store.StoreCatalog;
import managers.store.StoreEvents;
import managers.store.StoreManifest;
import managers.store.StorePrice;

/**
 * Renders the store as one flat list of typed rows: the featured carousel, the
 * category chips, the product grid, the app's own house items, then the
 * disclosure.
 */
final class StoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids; each value is also the prefix of Row.id, so renumbering one changes diff
     * identity for that row kind.
     */
    static final int TYPE_FEATURED   = 1;
    static final int TYPE_CHIPS      = 2;
    static final int TYPE_PRODUCT    = 3;
    static final int TYPE_SECTION    = 4;
    static final int TYPE_HOUSE      = 5;
    static final int TYPE_DISCLOSURE = 6;

    /**
     * Click and filter callbacks; every call site checks for a null listener, so the adapter works
     * without one.
     */
    interface Listener {
        void onPartner(StoreManifest.PartnerItem item);
        void onHouse(StoreManifest.HouseItem item);
        void onCategory(String category);
    }

    private final Context context;
    private final Listener listener;
    /**
     * First configured locale, captured once; all price strings are formatted with it.
     */
    private final Locale locale;
    /**
     * Accent and its label color are computed once per adapter, so a later primary-color change
     * needs a new adapter.
     */
    private final int accent;
    private final int onAccent;
    private final FeaturedAdapter featuredAdapter;

    /**
     * Replaced wholesale by apply and never mutated, so the old list stays intact for DiffUtil to
     * compare against.
     */
    private List<Row> rows = new ArrayList<>();
    private StoreCatalog catalog = StoreCatalog.empty();
    /**
     * Null means the "All" filter; syncChecked and the chip token map both rely on that.
     */
    private String category;
    private int columns = 2;
    /**
     * Zero until measured; FeaturedAdapter then falls back to screen width minus 20dp.
     */
    private int rowWidth;
    /**
     * Filter list the chip group was last built for; null forces bindChips to rebuild the chips on
     * the next bind.
     */
    private List<String> chipsBoundFor;

    StoreAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.locale = context.getResources().getConfiguration().getLocales().get(0);
        accent = StoreColors.accent(context);
        onAccent = StoreColors.onAccent(accent);
        featuredAdapter = new FeaturedAdapter();
        setHasStableIds(false);
    }

    void setColumns(int columns) {
        // Span count that full-width rows take in the grid.
        this.columns = Math.max(1, columns);
    }

    int columns() {
        return columns;
    }

    /**
     * Ignores non-positive and unchanged widths, and refreshes only the carousel, since only
     * featured card widths depend on it.
     */
    void setRowWidth(int px) {
        if (px > 0 && px != rowWidth) {
            rowWidth = px;
            featuredAdapter.notifyDataSetChanged();
        }
    }

    String category() {
        return category;
    }

    /**
     * A null catalog becomes the empty one, so the row builders never see null.
     */
    void setCatalog(StoreCatalog catalog) {
        this.catalog = catalog != null ? catalog : StoreCatalog.empty();
        // Drop a category the new data no longer offers before computing the rows.
        if (!this.catalog.offers(category)) category = null;
        // The carousel gets its items before the outer rows are rebuilt.
        featuredAdapter.setItems(this.catalog.featured);
        chipsBoundFor = null; // the offered filters may have changed under the same key
        apply(true);
    }

    /**
     * A repeated category is a no-op; otherwise rows are diffed rather than fully refreshed.
     */
    void setCategory(String category) {
        if (Objects.equals(this.category, category)) return;
        this.category = category;
        apply(false);
    }

    /** Products take one span; every other row spans the full width. */
    int spanSize(int position) {
        // Out-of-range positions get the full width instead of throwing.
        return position >= 0 && position < rows.size() && rows.get(position).type == TYPE_PRODUCT
                ? 1 : columns;
    }

    /**
     * Attribution key for the impression recorder, or null for rows that are not
     * store content.
     */
    String keyAt(int position) {
        // The featured row itself returns null; its cards are keyed through FeaturedAdapter.keyAt
        // instead.
        if (position < 0 || position >= rows.size()) return null;
        Row row = rows.get(position);
        if (row.partner != null) return StoreEvents.key("affiliate", row.partner.id);
        if (row.house != null) return StoreEvents.key("house", row.house.id);
        return null;
    }

    FeaturedAdapter featured() {
        return featuredAdapter;
    }

    /**
     * Row order is featured, chips, products for the category, house header and items, disclosure.
     * Example: both top rows shown, 3 products, 2 house items, partners present gives 1+1+3+1+2+1
     * = 9 rows.
     */
    private void apply(boolean full) {
        final List<Row> before = rows;
        final List<Row> next = new ArrayList<>();
        if (catalog.showsFeaturedRow()) next.add(new Row(TYPE_FEATURED, null, null));
        if (catalog.showsCategoryChips()) next.add(new Row(TYPE_CHIPS, null, null));
        for (StoreManifest.PartnerItem item : catalog.grid(category))
            next.add(new Row(TYPE_PRODUCT, item, null));
        if (!catalog.house.isEmpty()) {
            // Section header ahead of the house items.
            next.add(new Row(TYPE_SECTION, null, null));
            for (StoreManifest.HouseItem item : catalog.house)
                next.add(new Row(TYPE_HOUSE, null, item));
        }
        if (!catalog.partner.isEmpty()) next.add(new Row(TYPE_DISCLOSURE, null, null));
        rows = next;
        // Catalog changes skip diffing; notifyDataSetChanged rebinds every row, including chips
        // with the reset chipsBoundFor.
        if (full) {
            notifyDataSetChanged();
            return;
        }
        // Rows are matched by Row.id; since contents always compare equal, rows kept across a
        // category switch (such as the chips row, id "2") keep their bound views.
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return before.size(); }
            @Override public int getNewListSize() { return next.size(); }
            @Override public boolean areItemsTheSame(int o, int n) {
                return before.get(o).id().equals(next.get(n).id());
            }
            @Override public boolean areContentsTheSame(int o, int n) {
                // Rebinds are suppressed.
                return true;
            }
        }).dispatchUpdatesTo(this);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_FEATURED: {
                // All featured rows attach the single shared featuredAdapter, with horizontal
                // paging that snaps one card at a time.
                View row = inflater.inflate(R.layout.item_store_featured_row, parent, false);
                RecyclerView list = row.findViewById(R.id.store_featured_list);
                list.setLayoutManager(new LinearLayoutManager(parent.getContext(),
                        LinearLayoutManager.HORIZONTAL, false));
                list.setAdapter(featuredAdapter);
                new PagerSnapHelper().attachToRecyclerView(list);
                return new Holder(row);
            }
            case TYPE_CHIPS:
                return new Holder(inflater.inflate(R.layout.item_store_chips, parent, false));
            case TYPE_PRODUCT:
                return new ItemHolder(inflater.inflate(R.layout.item_store_product, parent, false));
            case TYPE_HOUSE:
                return new ItemHolder(inflater.inflate(R.layout.item_store_house, parent, false));
            case TYPE_SECTION: {
                // Header text is set at creation, since onBindViewHolder never touches section
                // rows.
                TextView header = (TextView) inflater.inflate(R.layout.item_store_section, parent, false);
                header.setText(AlertHelper.getStringByVersion(parent.getContext(),
                        R.string.store_from_player));
                ViewCompat.setAccessibilityHeading(header, true);
                return new Holder(header);
            }
            // Unknown types fall through to the disclosure layout, which needs no binding.
            case TYPE_DISCLOSURE:
            default:
                return new Holder(inflater.inflate(R.layout.item_store_disclosure, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Grid products bind with featured=false; section and disclosure rows need no binding.
        Row row = rows.get(position);
        switch (row.type) {
            case TYPE_PRODUCT:
                bindPartner((ItemHolder) holder, row.partner, false);
                break;
            case TYPE_HOUSE:
                bindHouse((ItemHolder) holder, row.house);
                break;
            case TYPE_CHIPS:
                bindChips((ChipGroup) holder.itemView.findViewById(R.id.store_chips));
                break;
            case TYPE_FEATURED:
                ViewCompat.setAccessibilityHeading(
                        holder.itemView.<TextView>findViewById(R.id.store_section_title), true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Cancels the pending image load so a slow request cannot draw into a reused view; any
        // Glide exception is swallowed.
        if (holder instanceof ItemHolder && ((ItemHolder) holder).image != null) {
            try {
                Glide.with(context).clear(((ItemHolder) holder).image);
            } catch (Exception ignored) { }
        }
    }

    /** Built from the offered filters so the category set is data-driven, not hardcoded. */
    private void bindChips(ChipGroup group) {
        // Reuse check: the group holds one chip per filter plus "All", e.g. filters [a, b] means 3
        // chips. On a match only the checked state is resynced.
        List<String> filters = catalog.filters();
        if (filters.equals(chipsBoundFor) && group.getChildCount() == filters.size() + 1) {
            syncChecked(group);
            return;
        }
        chipsBoundFor = new ArrayList<>(filters);
        // The listener is detached first so removing and re-checking chips here cannot fire
        // onCategory.
        group.setOnCheckedStateChangeListener(null);
        group.removeAllViews();
        // Maps each generated chip id to its filter token; the "All" chip maps to null.
        final Map<Integer, String> byId = new HashMap<>();
        byId.put(addChip(group, context.getString(R.string.store_all), null), null);
        for (String filter : filters) {
            // One reserved filter token is shown with a localized label; all other filters show
            // their own text.
            String label = "\0discounted".equals(filter)
                    ? context.getString(R.string.store_discounted) : filter;
            byId.put(addChip(group, label, filter), filter);
        }
        // Checked state is synced before the listener is reattached, for the same reason as above.
        syncChecked(group);
        group.setOnCheckedStateChangeListener((chipGroup, checkedIds) -> {
            // An empty selection is ignored and only the first checked id is used, so the category
            // stays as it was.
            if (checkedIds.isEmpty()) return;
            String picked = byId.get(checkedIds.get(0));
            if (listener != null) listener.onCategory(picked);
        });
    }

    private void syncChecked(ChipGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            Object tag = child.getTag();
            // A chip is on when its tag equals the category, with null matching null. Example:
            // category "x" turns on the chip tagged "x" and turns off "All".
            boolean on = category == null ? tag == null : category.equals(tag);
            if (child instanceof Chip && ((Chip) child).isChecked() != on)
                ((Chip) child).setChecked(on);
        }
    }

    private int addChip(ChipGroup group, String label, String token) {
        Chip chip = new Chip(group.getContext());
        // Fresh ids keep chips distinct across rebuilds; byId is keyed by them.
        chip.setId(View.generateViewId());
        chip.setTag(token);
        chip.setText(label);
        chip.setCheckable(true);
        chip.setCheckedIconVisible(false);
        // Selected = accent fill with readable label; idle = the raised surface.
        chip.setChipStrokeWidth(0f);
        chip.setEnsureMinTouchTargetSize(true);
        // The checked state comes first because a ColorStateList uses the first matching entry,
        // and the empty set matches every state.
        int[][] states = {{android.R.attr.state_checked}, {}};
        chip.setChipBackgroundColor(new ColorStateList(states, new int[]{
                accent, ContextCompat.getColor(context, R.color.store_surface_raised)}));
        chip.setTextColor(new ColorStateList(states, new int[]{
                onAccent, ContextCompat.getColor(context, R.color.store_text_primary)}));
        chip.setRippleColor(ColorStateList.valueOf(
                ContextCompat.getColor(context, R.color.store_ripple)));
        group.addView(chip);
        return chip.getId();
    }

    /** Binds a partner tile -- grid and featured card share this exact surface. */
    private void bindPartner(ItemHolder h, StoreManifest.PartnerItem item, boolean featured) {
        h.name.setText(item.name);
        h.partner.setText(item.partnerName);
        // An empty partner name removes the line rather than leaving a blank gap.
        h.partner.setVisibility(item.partnerName.isEmpty() ? View.GONE : View.VISIBLE);
        // A null second price means no sale; a null first price means the item shows no price.
        String now = StorePrice.format(item, locale);
        String was = StorePrice.formatSale(item, locale);
        // With a sale the price becomes a spanned string from StorePriceText.sale; otherwise it is
        // the plain price.
        h.price.setText(was == null ? now : StorePriceText.sale(
                now, was, StorePrice.percentOff(item, locale), accent,
                ContextCompat.getColor(context, R.color.store_text_secondary),
                context.getResources().getDisplayMetrics().density));
        // Sets the base color; the spans from the sale text override it where they apply.
        h.price.setTextColor(accent);
        // An item without a price: GONE on the featured card, invisible (still
        // measured) in the grid so the row keeps its height.
        h.price.setVisibility(now == null ? (featured ? View.GONE : View.INVISIBLE)
                : View.VISIBLE);
        // The text and badge views are absent from some layouts, so findViewById left them null.
        if (h.text != null) {
            h.text.setText(item.text);
            h.text.setVisibility(item.text.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (h.badge != null) h.badge.setTextColor(accent);

        // Spoken label: name and partner, then either the sale wording with both prices and the
        // percent, or the single price.
        String label = context.getString(R.string.store_item_cd, item.name, item.partnerName);
        if (was != null) label += ", " + context.getString(
                R.string.store_price_sale_cd, was, now, item.discountPercent);
        else if (now != null) label += ", " + now;
        h.itemView.setContentDescription(label);
        // Partner images are square in both grid and carousel.
        h.image.setAspect(1f);
        load(h.image, item.image.src);

        // The listener is read at click time, so it is checked for null there.
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onPartner(item);
        });
    }

    private void bindHouse(ItemHolder h, StoreManifest.HouseItem item) {
        // House banners are sized by the ratio that item.image.aspect(5f) returns.
        h.image.setAspect(item.image.aspect(5f));
        // Alt text is preferred; the name stands in when alt is empty.
        h.itemView.setContentDescription(item.alt.isEmpty() ? item.name : item.alt);
        load(h.image, item.image.src);
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onHouse(item);
        });
    }

    /**
     * Loading and failure show the same flat placeholder color; exceptions are printed, not
     * rethrown, so a failed load cannot break binding.
     */
    private void load(StoreImageView target, String url) {
        try {
            Glide.with(context).load(url)
                    .placeholder(new ColorDrawable(
                            ContextCompat.getColor(context, R.color.store_placeholder)))
                    .error(new ColorDrawable(
                            ContextCompat.getColor(context, R.color.store_placeholder)))
                    .transition(DrawableTransitionOptions.withCrossFade(180))
                    .into(target);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: 20dp at density 2.75 is 55px.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View v) {
            super(v);
        }
    }

    /**
     * Shared by product, house and featured layouts; views a layout lacks are null, which is why
     * bindHouse touches only the image.
     */
    static final class ItemHolder extends Holder {
        final StoreImageView image;
        final TextView name;
        final TextView partner;
        final TextView price;
        final TextView text;
        final TextView badge;
        ItemHolder(View v) {
            super(v);
            image = v.findViewById(R.id.store_item_image);
            name = v.findViewById(R.id.store_item_name);
            partner = v.findViewById(R.id.store_item_partner);
            price = v.findViewById(R.id.store_item_price);
            text = v.findViewById(R.id.store_item_text);
            badge = v.findViewById(R.id.store_item_badge);
        }
    }

    /** Its own adapter so it rebinds on width changes without touching the outer list. */
    final class FeaturedAdapter extends RecyclerView.Adapter<ItemHolder> {
        private List<StoreManifest.PartnerItem> items = new ArrayList<>();

        /**
         * Copies the list so later changes to the catalog's list do not alter the carousel.
         */
        void setItems(List<StoreManifest.PartnerItem> items) {
            this.items = new ArrayList<>(items);
            notifyDataSetChanged();
        }

        String keyAt(int position) {
            return position >= 0 && position < items.size()
                    ? StoreEvents.key("affiliate", items.get(position).id) : null;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_store_featured, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemHolder h, int position) {
            // A single card nearly fills the row; with several, each card is narrower
            // so the next one shows at the edge.
            int row = rowWidth > 0 ? rowWidth : context.getResources().getDisplayMetrics().widthPixels - dp(20);
            int width = items.size() == 1
                    ? row - dp(12)
                    : Math.min(Math.round(row * 0.86f), dp(440));
            ViewGroup.LayoutParams params = h.itemView.getLayoutParams();
            // Layout params are reassigned only on change to avoid a needless relayout.
            if (params.width != width) {
                params.width = width;
                h.itemView.setLayoutParams(params);
            }
            bindPartner(h, items.get(position), true);
        }

        @Override
        public void onViewRecycled(ItemHolder h) {
            // Same cleanup as the outer adapter, for carousel cards.
            try {
                Glide.with(context).clear(h.image);
            } catch (Exception ignored) { }
        }
    }

    private static final class Row {
        final int type;

        final StoreManifest.PartnerItem partner;

        final StoreManifest.HouseItem house;

        Row(int type, StoreManifest.PartnerItem partner,
            StoreManifest.HouseItem house) {
            this.type = type;
            this.partner = partner;
            this.house = house;
        }

        /**
         * Type plus item id, e.g. a product with id "p1" gives "3:p1" and the chips row gives "2";
         * two rows with the same type and item id would be matched as one.
         */
        String id() {
            if (partner != null) return type + ":" + partner.id;
            if (house != null) return type + ":" + house.id;
            return String.valueOf(type);
        }
    }
}
