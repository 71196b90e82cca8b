package myt.power;

import java.util.Comparator;

public class YtFileComparator implements Comparator<YtFile> {
    @Override
    public int compare( YtFile left, YtFile right )
    {
        // Sorts by ascending height. Equal heights return -1, never 0. Both formats must be
        // non-null.
        return left.getFormat().getHeight() > right.getFormat().getHeight()?  1 : -1;
    }
}
