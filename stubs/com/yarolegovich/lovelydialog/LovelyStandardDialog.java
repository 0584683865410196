/*
 * Stand-in for the LovelyDialog library's standard dialog (com.yarolegovich.lovelydialog): title,
 * message and up to three buttons (positive, negative, neutral).
 */
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.view.View;

public class LovelyStandardDialog extends AbsLovelyDialog<LovelyStandardDialog> {

    public LovelyStandardDialog(Context context) {
        this(context, 0);
    }

    public LovelyStandardDialog(Context context, int theme) {
        super(context, theme);
    }

    public LovelyStandardDialog setPositiveButton(CharSequence text, View.OnClickListener listener) {
        return setButton(R.id.ld_btn_yes, text, listener);
    }

    public LovelyStandardDialog setPositiveButton(int text, View.OnClickListener listener) {
        return setPositiveButton(string(text), listener);
    }

    public LovelyStandardDialog setNegativeButton(CharSequence text, View.OnClickListener listener) {
        return setButton(R.id.ld_btn_no, text, listener);
    }

    public LovelyStandardDialog setNegativeButton(int text, View.OnClickListener listener) {
        return setNegativeButton(string(text), listener);
    }

    public LovelyStandardDialog setNeutralButton(CharSequence text, View.OnClickListener listener) {
        return setButton(R.id.ld_btn_neutral, text, listener);
    }

    public LovelyStandardDialog setNeutralButton(int text, View.OnClickListener listener) {
        return setNeutralButton(string(text), listener);
    }

    public LovelyStandardDialog setButtonsColor(int color) {
        setTextColor(R.id.ld_btn_yes, color);
        setTextColor(R.id.ld_btn_no, color);
        setTextColor(R.id.ld_btn_neutral, color);
        return this;
    }
}
