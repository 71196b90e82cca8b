/*
 * which is the zero-based index of the picked item in SelectPowerDialog.charSequences.
 */
package myt.power;

/**
 * Receives the index of the item picked in a SelectPowerDialog.
 */
public interface ISelectPowerItem {
    void onSelected(int which);
}
