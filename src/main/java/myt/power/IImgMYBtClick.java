package myt.power;

/**
 * Listener type of VideoViewAdapter's eventListener field; nothing is called on it.
 */
public interface IImgMYBtClick {
}
