package managers.callbacks;

/**
 * Colors picked from the current album art (ImagesHelper.decideColorsFromArt).
 */
public interface OnAmbientColorChange {
    void onBackColorChange(int color);

    void onPrimaryColorChange(int color);

    void onSecondaryColorChange(int color);
}
