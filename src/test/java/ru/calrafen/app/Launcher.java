/*
 * Shows the first screen of MainActivity without a device. It installs the keystore provider,
 * builds the activity on a 411 by 891 dp screen with native graphics, and lets posted work run. It
 * then prints the visible texts by walking the view tree depth first and saves a PNG of the decor
 * view.
 */
package ru.calrafen.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import keystore.AndroidKeyStoreProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would: installs the device stand-ins, builds MainActivity through
 * create, start and resume, prints the texts the screen shows and writes target/start-screen.png.
 * Run by the README start command; not a test (no *Test name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Launcher {
    @Test
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        // Idling the main looper runs posted work, so the printed texts and the drawing show the
        // settled first frame.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        System.out.println("== start screen of " + activity.getClass().getSimpleName());
        print(decor);
        // The bitmap takes the decor view's laid-out pixel size, set by the screen qualifier.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen " + decor.getWidth() + "x" + decor.getHeight() + " written to " + png.getAbsolutePath());
    }

    static void print(View view) {
        // A hidden view is skipped along with its whole subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "[button] " : "") + ((TextView) view).getText());
        } else if (view.getContentDescription() != null && view.isClickable()) {
            System.out.println("[button] " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, so the output follows the layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
