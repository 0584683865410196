package com.pelvinix.music_pitcher;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import managers.background.ThreadPoolManager;

import objects.Constants;
import view.adapters.list.AdvancedArrayAdapter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: what a user's finger does on the main screen: tapping a row of a list, picking an
 * item of the menu dialog on show, pressing its buttons.
 */
final class Screen {

    private Screen() {
    }

    /**
     * Lets the screen settle: each round waits (bounded) for the app's background pool to finish
     * its tasks, then runs what the main thread has due in the next 300 ms, so chains of
     * background loads, posts and short delays all complete.
     */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadPoolManager.getThreadPool();
        for (int round = 0; round < 5; round++) {
            for (int wait = 0; wait < 2000 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); wait++) Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    /** The row a list shows for this position, bound by its own adapter; tap or long-press it. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static View row(RecyclerView.Adapter adapter, int position) {
        RecyclerView parent = new RecyclerView(org.robolectric.RuntimeEnvironment.getApplication());
        parent.setLayoutManager(new LinearLayoutManager(parent.getContext()));
        RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The titles a song list shows, in its order. */
    static List<String> titles(AdvancedArrayAdapter list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getItemCount(); i++) titles.add(list.getItem(i).getTitle());
        return titles;
    }

    /** Picks the item with this text in the choice dialog on show. */
    static void choose(String item) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(com.yarolegovich.lovelydialog.R.id.ld_choices);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(String.valueOf(list.getAdapter().getItem(i)));
            if (items.get(i).equals(item)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError(item + " is not in the menu " + items);
    }

    /** Types into the text field of the dialog on show and presses its confirm button. */
    static void enter(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = first(dialog.findViewById(com.yarolegovich.lovelydialog.R.id.ld_custom_view_container), EditText.class);
        field.setText(text);
        press(com.yarolegovich.lovelydialog.R.id.ld_btn_yes);
    }

    /**
     * Taps the item whose text starts with this text (a menu row's label or switch) through the
     * nearest view that handles taps.
     */
    static void tap(View root, String text) {
        TextView label = withText(root, text);
        if (label == null) throw new AssertionError(text + " is not on screen");
        View target = label;
        while (!target.hasOnClickListeners()) target = (View) target.getParent();
        target.performClick();
    }

    private static TextView withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of this type in the tree, depth first. */
    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Presses a button (ld_btn_yes, ld_btn_no, ld_btn_neutral) of the dialog on show. */
    static void press(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
    }

    /** Whether the music service has been asked for this action since the last look. */
    static boolean serviceAsked(int action) {
        Intent started;
        boolean asked = false;
        while ((started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            asked |= started.getIntExtra("music_service_action", -1) == action;
        }
        return asked;
    }

    /** The song the player was last asked to start, checking that the service was asked. */
    static String startedSong() {
        assertTrue("the player service was asked to play", serviceAsked(Constants.TYPE_CALLBACK.HANDLE_PLAYER.getValue()));
        return Constants.selectedSongToPlay.getTitle();
    }
}
