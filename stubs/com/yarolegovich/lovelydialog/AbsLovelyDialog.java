/*
 * Stand-in for the LovelyDialog library's base dialog (com.yarolegovich.lovelydialog, in the
 * modified form the app uses, with the static styler hook). An android.app.Dialog showing the
 * stand-in's layout (stubs/res/layout/ld_dialog.xml): a coloured header with a title, a message,
 * a body for custom content and a row of buttons that call their listeners and close the dialog.
 */
package com.yarolegovich.lovelydialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public abstract class AbsLovelyDialog<T extends AbsLovelyDialog<T>> {

    /** Restyles every dialog just before it shows, when the app has installed one. */
    public interface Styler {
        void style(AbsLovelyDialog<?> lovelyDialog, Dialog dialog, View root);
    }

    public static Styler styler;

    protected final Dialog dialog;
    protected final View root;

    protected AbsLovelyDialog(Context context, int theme) {
        dialog = new Dialog(context, theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        root = LayoutInflater.from(dialog.getContext()).inflate(R.layout.ld_dialog, null);
        dialog.setContentView(root);
    }

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    public T setTopColor(int color) {
        View area = root.findViewById(R.id.ld_color_area);
        area.setBackgroundColor(color);
        area.setVisibility(View.VISIBLE);
        return self();
    }

    public T setTopTitle(CharSequence title) {
        show(R.id.ld_top_title, title);
        root.findViewById(R.id.ld_color_area).setVisibility(View.VISIBLE);
        return self();
    }

    public T setTopTitle(int title) {
        return setTopTitle(string(title));
    }

    public T setMessage(CharSequence message) {
        show(R.id.ld_message, message);
        return self();
    }

    public T setMessage(int message) {
        return setMessage(string(message));
    }

    public T setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return self();
    }

    public Dialog show() {
        if (styler != null) {
            styler.style(this, dialog, root);
        }
        dialog.show();
        return dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    protected CharSequence string(int res) {
        return dialog.getContext().getString(res);
    }

    protected TextView show(int id, CharSequence text) {
        TextView view = root.findViewById(id);
        view.setText(text);
        view.setVisibility(View.VISIBLE);
        return view;
    }

    /** Shows a button that calls the listener (if any) and then closes the dialog. */
    protected T setButton(int id, CharSequence text, final View.OnClickListener listener) {
        show(id, text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
        return self();
    }

    protected void setTextColor(int id, int color) {
        ((TextView) root.findViewById(id)).setTextColor(color);
    }

    /** Puts a view into the body and shows it. */
    protected T addContent(View view) {
        android.view.ViewGroup container = root.findViewById(R.id.ld_custom_view_container);
        container.addView(view);
        container.setVisibility(View.VISIBLE);
        return self();
    }
}
