/*
 * Turns dialog clicks into activity calls: two modes resolve the pending JS dialog, and the
 * remaining mode chooses between the file picker and the camera.
 */
package unnamed;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import ru.calrafen.app.MainActivity;

/**
 * 0: the attach dialog, item 0 files, item 1 the camera (asked for first, request 201).
 * 1 and 2: the confirm dialog's buttons.
 */
public final class ChromeDialogClickListener implements DialogInterface.OnClickListener {
    public final MainWebChromeClient client;
    public final int mode;

    public ChromeDialogClickListener(MainWebChromeClient client, int mode) {
        this.client = client;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = client.activity;
        // Mode is tested before which, so modes 1 and 2 ignore the clicked item. In mode 0 any
        // item other than 0 means the camera, which opens at once only if CAMERA is already
        // granted.
        if (mode == 1) activity.resolveJsDialog(true);
        else if (mode == 2) activity.resolveJsDialog(false);
        else if (which == 0) activity.openFilePicker();
        else if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) activity.openCamera();
        else activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 201);
    }
}
