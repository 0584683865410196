/*
 * Stand-in for the ColorPicker library's listener (com.flask.colorpicker): told each colour the
 * user taps on the wheel.
 */
package com.flask.colorpicker;

public interface OnColorSelectedListener {

    void onColorSelected(int selectedColor);
}
