package com.letv.recorder.util;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name in descending order.
 */
final class FileNameComparator implements Comparator {

    // ////////////////////////////////////////////////////////////
    // Overridden methods.

    @Override
    public final int compare(Object f1, Object f2) {
        String f2name = ((File) f2).getName();
        String f1name = ((File) f1).getName();

        // Reversed operands give descending name order, e.g. "b" sorts before "a"; this is only
        // chronological if names sort by time.
        return f2name.compareTo(f1name);
    }
}
