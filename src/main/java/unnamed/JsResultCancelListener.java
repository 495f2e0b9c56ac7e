package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;

/** 0: a cancelled alert is confirmed. 1: a cancelled beforeunload stays on the page. */
public final class JsResultCancelListener implements DialogInterface.OnCancelListener {
    public final JsResult result;
    public final int mode;

    public JsResultCancelListener(JsResult result, int mode) {
        this.result = result;
        this.mode = mode;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (mode == 0) result.confirm(); else result.cancel();
    }
}
