/*
 * Stand-in for the listener type of the colour-picker library top.defaults:colorpicker, which no
 * registry serves here. Own code, written from LightControlDialog's use; see ColorPickerView.
 */
package top.defaults.colorpicker;

/**
 * Told of each colour the picker takes: fromUser is false for a colour set by code;
 * shouldPropagate is true once a touch ends (or for a colour set by code), false while a finger
 * still moves.
 */
public interface ColorObserver {
    void onColor(int color, boolean fromUser, boolean shouldPropagate);
}
