/*
 * Lets the user choose which tabs are shown and in what order, and edits a working copy until OK
 * commits it. buildModel fills `order` with the saved visible tabs, then any other available tab,
 * and fills `checkedTabs` with the saved visible set. The adapter, the drag callback, the preview
 * strip and the count all read and change these two shared collections. Tapping a row toggles its
 * code in checkedTabs, dragging its handle moves the code within order, and Reset replaces both
 * with the defaults. OK filters order by checkedTabs, refuses an empty result, and then saves and
 * rebuilds the pager, or sends the user to the subscription view if the change is locked.
 */
package view.custom;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

import managers.UI.ExtraViewThemeHandler;
import managers.UI.PlayerUiHelper;
import managers.data.TabsManager;

import objects.Constants;

import view.containers.ExtraViewContainer;

public class TabsManagementView extends RelativeLayout {

    private static final String TAG = "view.custom.TabsManagementView";
    private TextView headerCount;
    private ExtraViewContainer extraViewContainer;
    /**
     * Display order of every tab code; the rows, the preview chips and the list saved on OK all
     * follow this list.
     */
    private final ArrayList<Integer> order = new ArrayList<>();
    /**
     * Codes currently ticked. As a set, a code toggled on twice is held once; its own iteration
     * order is never used for display, since order decides that.
     */
    private final LinkedHashSet<Integer> checkedTabs = new LinkedHashSet<>();
    /**
     * Stored visible tabs as read in buildModel, compared on OK with the new choice to detect a
     * change that touches only the radio tab.
     */
    private ArrayList<Integer> savedVisible = new ArrayList<>();

    private TabsAdapter adapter;

    private ItemTouchHelper touchHelper;
    private RecyclerView recycler;
    private AppCompatButton resetButton, okButton;
    private LinearLayout previewStrip;
    private ImageView closeButton;

    public TabsManagementView(Context context) {super(context); init();}

    public TabsManagementView(Context context, AttributeSet attrs) {super(context, attrs);init();}

    /**
     * Only this constructor sets extraViewContainer; with the other two, close and OK cannot hide
     * the panel or open the subscription view, because each use is null-checked.
     */
    public TabsManagementView(Context context, ExtraViewContainer extraViewContainer) {
        super(context);
        this.extraViewContainer = extraViewContainer;
        init();
    }

    //-------------------- init --------------------

    private void init() {
        // Inflates into this view itself, so the findViewById calls below search the inflated
        // layout.
        inflate(getContext(), R.layout.view_tabs_management, this);

        previewStrip = findViewById(R.id.tabs_preview_strip);
        recycler = findViewById(R.id.tabs_recycler);

        headerCount = findViewById(R.id.tabs_header_count);
        closeButton = findViewById(R.id.tabs_close);
        resetButton = findViewById(R.id.tabs_reset);
        okButton = findViewById(R.id.tabs_ok);

        // Theming failures are only logged, so the buttons are still wired and the list is still
        // built.
        try {

            ExtraViewThemeHandler.applyContainerTheming(findViewById(R.id.extra_view_ll));
            ExtraViewThemeHandler.applyCompleteTheming(this, findViewById(R.id.header));
            ExtraViewThemeHandler.applyButtonGroupTheming(null, resetButton, okButton);

        } catch (Exception e) {
            e.printStackTrace();
        }

        closeButton.setOnClickListener(v -> {
            if (extraViewContainer != null) extraViewContainer.hideView(closeButton, this);
        });

        resetButton.setOnClickListener(v -> {
            // Reset to the default order with the default tabs shown, unsaved until OK.
            order.clear();
            // Taking the full available list as order discards any saved custom arrangement along
            // with the selection.
            order.addAll(TabsManager.getAvailableTabs());
            checkedTabs.clear();
            checkedTabs.addAll(TabsManager.getDefaultTabs());
            if (adapter != null) adapter.notifyDataSetChanged();
            renderPreviewStrip();
            updateCount();
        });

        okButton.setOnClickListener(v -> {
            try {

                // Keep only checked tabs, preserving the (reorderable) order.
                ArrayList<Integer> chosen = new ArrayList<>();
                // Walking order rather than checkedTabs keeps the dragged arrangement: order
                // [3,1,2] with checked {2,3} gives chosen [3,2].
                for (Integer code : order)
                    if (checkedTabs.contains(code)) chosen.add(code);

                // Returning here leaves the panel open with nothing saved.
                if (chosen.isEmpty()) {
                    PlayerUiHelper.showSpecialToast(getContext(), getContext().getString(R.string.tabs_at_least_one), Toast.LENGTH_SHORT);
                    return;
                }

                // Checks whether the old and new sets differ only in the radio tab; such a change
                // is saved even while isTabsProLocked reports true.
                boolean radioOnly =
                        TabsManager.isRadioOnlyChange(savedVisible,chosen, Constants.TYPE_FRAGMENT.RADIO.getValue());
                       if (radioOnly || !TabsManager.isTabsProLocked()) {
                    TabsManager.saveVisibleTabs(MusicService.localDataBase, chosen);
                    PlayerUiHelper.showSpecialToast(getContext(), getContext().getString(R.string.tabs_saved), Toast.LENGTH_SHORT);
                    if (extraViewContainer != null) extraViewContainer.hideView(okButton, this);
                       } else {
                    PlayerUiHelper.showSpecialToast(getContext(), getContext().getString(R.string.tabs_pro_not_applied), Toast.LENGTH_SHORT);
                    if (extraViewContainer != null) extraViewContainer.initSubscriptionView("tabs");
                    return;
                       }

                // The pager/tabs were built from the old visible set; rebuild in place
                // if Main is reachable via the context.
                try {
                    // The view's context may wrap the activity, so base contexts are unwrapped
                    // until a Main is found; if none is found, only the stored set changes.
                    Context c = getContext();
                    while (c instanceof ContextWrapper && !(c instanceof Main)) c = ((ContextWrapper) c).getBaseContext();
                    if (c instanceof Main) ((Main) c).rebuildPagerForTabChange();
                } catch (Exception e1) {e1.printStackTrace();}
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // The model must be filled before the adapter reads it, and the strip and count render
        // from those same collections.
        buildModel();
        setupRecycler();
        renderPreviewStrip();
        updateCount();
    }

    /**
     * Example: saved [2,0] with available [0,1,2,3] gives order [2,0,1,3] and checked {2,0}. An
     * exception is logged and leaves the collections as far as they got.
     */
    private void buildModel() {
        try {
            // The saved visible set.
            savedVisible = TabsManager.getVisibleTabs(MusicService.localDataBase);

            order.clear();

            // Show tabs in their saved arrangement; append any available tab missing
            // from the saved arrangement at the end (left unchecked).
            order.addAll(savedVisible);

            // Extra tabs keep the available-list order after the saved ones and start unchecked.
            for (Integer c : TabsManager.getAvailableTabs())
                if (!order.contains(c)) order.add(c);
            checkedTabs.clear();

            checkedTabs.addAll(savedVisible);
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * A stored theme value of 0 counts as dark; any other value gives light colors.
     */
    private boolean isDarkTheme() {return MusicService.localDataBase.getInt("main_theme_color") == 0;}

    private int themeTextColor() {return isDarkTheme() ? Color.WHITE : Color.BLACK;}

    /**
     * Uses Constants.primaryColor unless it is 0, in which case the att_color resource is used.
     */
    private int accentColor() {
        return Constants.primaryColor != 0 ? Constants.primaryColor
                : ContextCompat.getColor(getContext(), R.color.att_color);
    }

    /**
     * Any code not matched here, songs included, gets the music-note icon.
     */
    private static int iconResForType(int type) {
        if (type == Constants.TYPE_FRAGMENT.ALBUMS.getValue()) return R.drawable.ic_album;
        if (type == Constants.TYPE_FRAGMENT.ARTISTS.getValue()) return R.drawable.ic_person;
        if (type == Constants.TYPE_FRAGMENT.GENRES.getValue()) return R.drawable.ic_category;
        if (type == Constants.TYPE_FRAGMENT.PLAYLISTS.getValue()) return R.drawable.ic_playlist_play;
        if (type == Constants.TYPE_FRAGMENT.FOLDERS.getValue()) return R.drawable.ic_folder;
        if (type == Constants.TYPE_FRAGMENT.RADIO.getValue()) return R.drawable.ic_radio;
        return R.drawable.ic_music_note; // songs / default
    }

    //-------------------- recycler + reorder --------------------

    private void setupRecycler() {
        adapter = new TabsAdapter();
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(adapter);
        recycler.setNestedScrollingEnabled(false); // let the parent scroll the whole panel

        touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

            @Override
            public int getMovementFlags(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh) {
                // Allows only vertical drag; swipe flags are 0, so onSwiped is never reached.
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh, @NonNull RecyclerView.ViewHolder target) {
                // A position is -1 (NO_POSITION) while a holder is unbound or being removed, and
                // returning false refuses the move.
                int from = vh.getAdapterPosition(), to = target.getAdapterPosition();
                if (from < 0 || to < 0) return false;
                // ItemTouchHelper may call onMove with a target several slots away on a fast drag,
                // so the item is moved and the rows between shift, as notifyItemMoved shows. The
                // move must happen before notifyItemMoved so the data matches the animation.
                order.add(to, order.remove(from));
                // Example: [A,B,C] from 0 to 2: remove A gives [B,C], and inserting at 2 gives
                // [B,C,A].
                adapter.notifyItemMoved(from, to);
                tickHaptic(rv);
                // Re-rendering on each step keeps the chips following the drag live.
                renderPreviewStrip();
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder vh, int direction) { /* unused */ }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder vh, int actionState) {
                super.onSelectedChanged(vh, actionState);
                // vh is null when a drag ends, so only the start of a drag lifts the row by 8dp of
                // elevation and 3% scale.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && vh != null) {
                    View v = vh.itemView;
                    float elev = 8f * getResources().getDisplayMetrics().density;
                    v.setElevation(elev);
                    v.setScaleX(1.03f);
                    v.setScaleY(1.03f);
                    pickupHaptic(v);
                }
            }

            @Override
            public void clearView(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh) {
                super.clearView(rv, vh);
                // Undoes what onSelectedChanged set, since the holder is recycled for other rows.
                View v = vh.itemView;
                v.setElevation(0f);
                v.setScaleX(1f);
                v.setScaleY(1f);
                renderPreviewStrip(); // re-sync the strip to the final order
            }

            @Override
            public boolean isLongPressDragEnabled() {return false;} // drag via handle only
        });
        touchHelper.attachToRecyclerView(recycler);
    }

    //-------------------- haptics --------------------

    private void pickupHaptic(View v) {
        try {
            // GESTURE_START exists from API 30; older devices fall back to LONG_PRESS.
            if (Build.VERSION.SDK_INT >= 30) v.performHapticFeedback(HapticFeedbackConstants.GESTURE_START);
            else v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        } catch (Exception e) {e.printStackTrace();}
    }

    private void tickHaptic(View v) {
        try {
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        } catch (Exception e) {e.printStackTrace();}
    }

    //-------------------- preview strip --------------------

    private void renderPreviewStrip() {
        try {
            if (previewStrip == null) return;
            previewStrip.removeAllViews();

            float d = getResources().getDisplayMetrics().density;
            int accent = accentColor();
            boolean first = true;

            for (Integer code : order) {
                if (!checkedTabs.contains(code)) continue;

                TextView chip = new TextView(getContext());
                chip.setText(TabsManager.getTabTitle(getContext(), code));
                chip.setTextSize(11f);
                chip.setSingleLine(true);
                chip.setTypeface(null, first ? Typeface.BOLD : Typeface.NORMAL);
                chip.setTextColor(first ? Color.WHITE : themeTextColor());

                int px = (int) (10 * d), py = (int) (4 * d);
                chip.setPadding(px, py, px, py);

                GradientDrawable bg = new GradientDrawable();
                // A radius far above half the chip height gives pill-shaped ends.
                bg.setCornerRadius(999);
                bg.setColor(first ? accent : (isDarkTheme() ? 0x22FFFFFF : 0x14000000));
                chip.setBackground(bg);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMarginEnd((int) (6 * d));
                chip.setLayoutParams(lp);

                previewStrip.addView(chip);
                first = false;
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    private void updateCount() {
        // Shows the number of checked tabs, not the number of rows.
        if (headerCount != null) headerCount.setText(String.valueOf(checkedTabs.size()));
    }

    //-------------------- single-level adapter --------------------

    private final class TabsAdapter extends RecyclerView.Adapter<TabsAdapter.TabHolder> {

        @NonNull
        @Override
        public TabHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with the parent for layout params but not attached, as RecyclerView
            // attaches rows itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_manage_tab, parent, false);
            return new TabHolder(v);
        }

        /**
         * Every visual is reset on each bind, because holders are recycled: the PRO slot is
         * cleared and the checkbox drawable is rebuilt.
         */
        @Override
        public void onBindViewHolder(@NonNull TabHolder h, int position) {
            int code = order.get(position);
            boolean checked = checkedTabs.contains(code);

            int text = themeTextColor();
            int accent = accentColor();
            float d = getResources().getDisplayMetrics().density;

            // icon
            h.icon.setImageResource(iconResForType(code));
            h.icon.setColorFilter(text);

            // label + PRO tag
            h.label.setText(TabsManager.getTabTitle(getContext(), code));
            h.label.setTextColor(text);
            // Clearing first keeps a recycled holder from stacking PRO tags.
            h.proSlot.removeAllViews();

            // While locked, every tab except radio shows the PRO tag, matching the radio-only
            // exception applied on OK.
            if (code != Constants.TYPE_FRAGMENT.RADIO.getValue() && TabsManager.isTabsProLocked()) {
                h.proSlot.addView(ProLabelView.makeProTag(getContext()));
            }

            // checkbox visual
            GradientDrawable box = new GradientDrawable();
            box.setShape(GradientDrawable.OVAL);
            if (checked) {
                box.setColor(accent);
                h.check.setColorFilter(Color.WHITE);
            } else {
                box.setColor(Color.TRANSPARENT);
                // The stroke is at least 1 px; at density 1, 1.5dp truncates to 1.
                box.setStroke(Math.max(1, (int) (1.5f * d)), isDarkTheme() ? 0x66FFFFFF : 0x66000000);
                h.check.setColorFilter(Color.TRANSPARENT);
            }
            h.check.setBackground(box);

            // dim unchecked
            h.content.setAlpha(checked ? 1f : 0.42f);

            // drag handle tint
            h.handle.setColorFilter(text);
            h.handle.setAlpha(0.5f);

            // TOGGLE VISIBILITY (single tap)
            h.content.setOnClickListener(v -> {
                // The position is read at tap time, not captured at bind, because drags move rows
                // without rebinding them.
                int pos = h.getAdapterPosition();
                if (pos < 0) return;
                int c = order.get(pos);
                if (checkedTabs.contains(c)) checkedTabs.remove(c);
                else checkedTabs.add(c);
                // Rebinds only this row, refreshing its check and dimming.
                notifyItemChanged(pos);
                renderPreviewStrip();
                updateCount();
            });

            // reorder: drag handle only
            h.handle.setOnTouchListener((v, e) -> {
                // Long-press drag is disabled, so ACTION_DOWN on the handle is the only way a drag
                // starts; returning false lets the touch continue through normal dispatch.
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN && touchHelper != null)
                    touchHelper.startDrag(h);
                return false;
            });
        }

        @Override
        public int getItemCount() {return order.size();}

        final class TabHolder extends RecyclerView.ViewHolder {

            final LinearLayout content, proSlot;
            final ImageView icon, check, handle;
            final TextView label;

            TabHolder(@NonNull View v) {
                super(v);
                content = v.findViewById(R.id.tab_content);
                icon = v.findViewById(R.id.tab_icon);
                label = v.findViewById(R.id.tab_label);
                proSlot = v.findViewById(R.id.tab_pro_slot);
                check = v.findViewById(R.id.tab_check);
                handle = v.findViewById(R.id.tab_drag_handle);
            }
        }
    }
}
