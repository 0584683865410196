/*
 * Extends the lovely dialog base with a single-line EditText and a hidden red error line in its
 * content area. The setters return this so calls chain. setInputFilter stores a check and its
 * error text. setConfirmButton attaches the click logic that runs the check, shows or hides the
 * error, calls the listener and decides whether to close.
 */
package view.custom;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.AbsLovelyDialog;

/**
 * A lovely dialog with one text field. Confirming runs the input filter first: a failed check
 * shows the filter's error text and keeps the dialog open. An empty input is handed to the
 * listener (which shows its own "too short" message) and also keeps the dialog open for another
 * try; any other input is handed over and closes the dialog.
 */
public class LovelyCustomTextInputDialog extends AbsLovelyDialog<LovelyCustomTextInputDialog> {

    public interface OnTextInputConfirmListener {
        void onTextInputConfirmed(String text);
    }

    public interface TextFilter {
        boolean check(String text);
    }

    /**
     * Public, so callers can reach the field directly.
     */
    public EditText inputField;
    private final TextView errorView;

    private TextFilter filter;
    /**
     * A string resource id, shown only when the filter rejects the input; it is unused while
     * filter is null.
     */
    private int filterError;

    public LovelyCustomTextInputDialog(Context context, int theme) {
        super(context, theme);
        // The views are built with the dialog's own context so they take the dialog's theme.
        LinearLayout content = new LinearLayout(dialog.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        inputField = new EditText(dialog.getContext());
        inputField.setSingleLine(true);
        errorView = new TextView(dialog.getContext());
        errorView.setTextColor(Color.rgb(0xD3, 0x2F, 0x2F));
        errorView.setVisibility(View.GONE);
        content.addView(inputField);
        content.addView(errorView);
        addContent(content);
    }

    public LovelyCustomTextInputDialog setHint(CharSequence hint) {
        inputField.setHint(hint);
        return this;
    }

    public LovelyCustomTextInputDialog setHint(int hint) {
        return setHint(string(hint));
    }

    public LovelyCustomTextInputDialog setInputType(int inputType) {
        inputField.setInputType(inputType);
        return this;
    }

    public LovelyCustomTextInputDialog setInitialInput(String text) {
        inputField.setText(text);
        // Puts the cursor after the initial text so that typing appends to it.
        inputField.setSelection(inputField.length());
        return this;
    }

    public LovelyCustomTextInputDialog setInputFilter(int errorText, TextFilter filter) {
        this.filterError = errorText;
        this.filter = filter;
        return this;
    }

    public LovelyCustomTextInputDialog setConfirmButton(int text, final OnTextInputConfirmListener listener) {
        show(R.id.ld_btn_yes, string(text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = inputField.getText().toString();
                // A null filter accepts any input. A rejected input returns before the listener
                // runs, so the listener never sees it.
                if (filter != null && !filter.check(input)) {
                    errorView.setText(filterError);
                    errorView.setVisibility(View.VISIBLE);
                    return;
                }
                // A passing input clears any error left from an earlier rejected try.
                errorView.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onTextInputConfirmed(input);
                }
                // The listener runs even for empty input, but only non-empty input closes the
                // dialog: "" keeps it open, while a single space closes it.
                if (input.length() > 0) {
                    dismiss();
                }
            }
        });
        return this;
    }

    public LovelyCustomTextInputDialog setNegativeButton(int text, View.OnClickListener listener) {
        return setButton(R.id.ld_btn_no, string(text), listener);
    }

    public LovelyCustomTextInputDialog setConfirmButtonColor(int color) {
        setTextColor(R.id.ld_btn_yes, color);
        return this;
    }

    public LovelyCustomTextInputDialog setNegativeButtonColor(int color) {
        setTextColor(R.id.ld_btn_no, color);
        return this;
    }
}
