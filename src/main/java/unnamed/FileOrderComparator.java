/*
 * Orders files by age, with the name as a tie-break.
 */
package unnamed;

import java.io.File;
import java.util.Comparator;

/** Oldest first by modification time, then by name. */
public final class FileOrderComparator implements Comparator<File> {
    public final int mode;

    public FileOrderComparator(int mode) { this.mode = mode; }

    @Override
    public final int compare(File a, File b) {
        int order = Long.compare(a.lastModified(), b.lastModified());
        // E.g. two files both modified at 5000 ms compare by name, so a.json sorts before b.json.
        return order != 0 ? order : a.getName().compareTo(b.getName());
    }
}
