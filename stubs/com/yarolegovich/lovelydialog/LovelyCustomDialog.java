/*
 * Stand-in for the LovelyDialog library's custom dialog (com.yarolegovich.lovelydialog): shows a
 * view the app gives, edge to edge; the view closes the dialog itself.
 */
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.view.View;

public class LovelyCustomDialog extends AbsLovelyDialog<LovelyCustomDialog> {

    public LovelyCustomDialog(Context context, int theme) {
        super(context, theme);
        ((View) root.findViewById(R.id.ld_custom_view_container).getParent()).setPadding(0, 0, 0, 0);
    }

    public LovelyCustomDialog setView(View view) {
        return addContent(view);
    }
}
