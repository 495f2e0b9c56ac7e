package unnamed;

import android.content.DialogInterface;
import android.webkit.PermissionRequest;

import java.util.ArrayList;

import ru.calrafen.app.MainActivity;

/**
 * Requests the given permissions when the dialog button is clicked, as long as the
 * activity's pending permission request is still the same one.
 */
public final class PermissionDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final PermissionRequest request;
    public final ArrayList permissions;

    public PermissionDialogListener(MainActivity activity,
                                    PermissionRequest request,
                                    ArrayList permissions) {
        this.activity = activity;
        this.request = request;
        this.permissions = permissions;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Compared by identity. If the activity has since replaced its pending request, this click
        // does nothing.
        if (this.activity.permissionRequest == request) {
            String[] permissionsList = new String[permissions.size()];
            // Every element must be a String, or toArray throws ArrayStoreException.
            String[] arrayPermissions = (String[]) permissions.toArray(permissionsList);
            // 202 is the request code returned with the permission result.
            this.activity.requestPermissions(arrayPermissions, 202);
        }
    }
}
