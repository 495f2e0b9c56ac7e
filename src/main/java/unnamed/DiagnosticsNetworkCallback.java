/*
 * Connectivity callback for a Diagnostics owner; only onAvailable is overridden, so lost or
 * changed networks use the platform's empty defaults.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

/** A network coming back starts an upload. */
public final class DiagnosticsNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final Diagnostics owner;

    public DiagnosticsNetworkCallback(Diagnostics owner) { this.owner = owner; }

    @Override
    public final void onAvailable(Network network) { owner.requestUpload(); }
}
