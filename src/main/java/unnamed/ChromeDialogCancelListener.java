package unnamed;

import android.content.DialogInterface;

/** 0: a cancelled confirm answers false. 1: a cancelled attach dialog answers the page with no files. */
public final class ChromeDialogCancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final MainWebChromeClient client;

    public ChromeDialogCancelListener(int mode, MainWebChromeClient client) {
        this.mode = mode;
        this.client = client;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (mode == 0) client.activity.resolveJsDialog(false);
        else client.activity.clearFileChooser();
    }
}
