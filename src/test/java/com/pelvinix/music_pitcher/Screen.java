package com.pelvinix.music_pitcher;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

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

    /** Presses a button (ld_btn_yes, ld_btn_no, ld_btn_neutral) of the dialog on show. */
    static void press(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
    }

    /** The song the player was last asked to start, checking that the service was asked. */
    static String startedSong() {
        Intent started;
        boolean handled = false;
        while ((started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            handled |= started.getIntExtra("music_service_action", -1) == Constants.TYPE_CALLBACK.HANDLE_PLAYER.getValue();
        }
        assertTrue("the player service was asked to play", handled);
        return Constants.selectedSongToPlay.getTitle();
    }
}
