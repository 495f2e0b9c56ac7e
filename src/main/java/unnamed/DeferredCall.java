package unnamed;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import java.util.ArrayList;

import ru.calrafen.app.MainActivity;

/**
 * 9: runs a diagnostics job, then frees its place in the queue. 10: takes the page's camera or
 * microphone request on the UI thread; the Android permissions still missing are explained and
 * asked for (202), else the request is answered at once.
 */
public final class DeferredCall implements Runnable {
    public final Object target;
    public final Object payload;
    public final int mode;

    public DeferredCall(Object target, Object payload, int mode) {
        this.target = target;
        this.payload = payload;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (mode == 9) {
            try { ((Runnable) payload).run(); } finally { ((Diagnostics) target).queuedCount.decrementAndGet(); }
            return;
        }
        MainActivity activity = ((MainWebChromeClient) target).activity;
        PermissionRequest request = (PermissionRequest) payload;
        // An older request still waiting is denied; only one is held.
        if (activity.permissionRequest != null && activity.permissionRequest != request) activity.permissionRequest.deny();
        activity.permissionRequest = request;
        ArrayList<String> missing = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.CAMERA);
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.RECORD_AUDIO);
        }
        // Off the portal origin resolvePermissionRequest denies, so nothing is asked.
        if (missing.isEmpty() || activity.destroyed || activity.webView == null
                || !FontCompatHelper.isSameOrigin(activity.webView.getUrl(), "https://learning-portal.example")) {
            activity.resolvePermissionRequest();
            return;
        }
        // Not cancelable: the button always leads to the answer in onRequestPermissionsResult.
        new AlertDialog.Builder(activity).setTitle("Камера и микрофон")
                .setMessage("Странице нужен доступ к камере или микрофону. Android спросит разрешение, страница получит только разрешённое.")
                .setCancelable(false)
                .setPositiveButton("Продолжить", new PermissionDialogListener(activity, request, missing)).show();
    }
}
