/*
 * A long tap calls only OnLongClick, because the cell's listener consumes it.
 */
package myt.power;

/**
 * Taps on a cell of ListMYTPwrAdapter, with the url of the cell's file.
 */
public interface IImgPowerBtClick {
    void OnClick(String url);

    void OnLongClick(String url);
}
