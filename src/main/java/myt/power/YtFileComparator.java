package myt.power;

import java.util.Comparator;

public class YtFileComparator implements Comparator<YtFile> {
    @Override
    public int compare( YtFile left, YtFile right )
    {
        // Sorts by ascending height; equal heights compare as equal. Both formats must be
        // non-null.
        return Integer.compare(left.getFormat().getHeight(), right.getFormat().getHeight());
    }
}
