/*
 * Button listener settling a WebView JsResult; the page's script stays blocked until confirm or
 * cancel is called.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;

/** 0 alert "Понятно" and 1 "Покинуть" confirm; 2 "Остаться" cancels. */
public final class JsResultClickListener implements DialogInterface.OnClickListener {
    public final JsResult result;
    public final int mode;

    public JsResultClickListener(JsResult result, int mode) {
        this.result = result;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any mode other than 2 confirms, so an unexpected mode acts like the alert.
        if (mode == 2) result.cancel(); else result.confirm();
    }
}
