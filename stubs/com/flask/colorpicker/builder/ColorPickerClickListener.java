/*
 * Stand-in for the ColorPicker library's button listener (com.flask.colorpicker.builder): gets
 * the picked colour when the dialog's positive button is pressed.
 */
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {

    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
