package unnamed;

import java.io.File;
import java.io.FileFilter;

/** Event files only (32 hex digits + .json); AtomicFile's .new and .bak files are left out. */
public final class DiagnosticsFileFilter implements FileFilter {
    @Override
    public final boolean accept(File file) { return file.isFile() && file.getName().matches("[a-f0-9]{32}\\.json"); }
}
