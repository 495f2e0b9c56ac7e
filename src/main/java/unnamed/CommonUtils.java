/*
 * readBytes loads a whole file into memory through Files, while the colour helpers return 0 and
 * the matrix stays all zeros.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class CommonUtils {
    public static final float[][] SRGB_TO_XYZ = new float[3][3];

    public static int argbFromLstar(float lstar) { return 0; }

    public static float linearized(int component) { return 0f; }

    public static byte[] readBytes(File file) throws IOException { return Files.readAllBytes(file.toPath()); }
}
