/*
 * Handles fragment strict-mode violations: a violation is logged at debug level, then the
 * fragment's policy is applied by walking its parent chain. reportFragmentReuse runs both steps
 * for a fragment reused under an old ID.
 */
package unnamed;

import android.util.Log;

public abstract class FragmentStrictMode {
    public static final StrictModePolicy NONE = StrictModePolicy.DEFAULT;

    public static StrictModePolicy applyStrictModePolicy(Fragment fragment) {

        // Climbs from the fragment to the root through parentFragment, running checks on each
        // fragment that enables them.
        while (fragment != null) {
            if (fragment.isCheckEnabled()) {
                fragment.runChecks();
            }
            fragment = fragment.parentFragment;
        }
        return NONE;
    }

    public static void logStrictModeViolation(final StrictModeViolation violation) {
        // The message is built only when debug logging is on.
        if (FragmentActivityHost.isLoggable(Log.DEBUG)) {
            Fragment fragment = violation.fragment;
            StringBuilder message = new StringBuilder();
            message.append("StrictMode violation in ");
            message.append(fragment.getClass().getName());
            Log.d("FragmentManager", message.toString(), violation);
        }
    }

    public static final void reportFragmentReuse(final Fragment fragment, final String previousWho) {

        // Throws NullPointerException when previousWho is null, before anything is logged.
        previousWho.getClass();
        logStrictModeViolation(new StrictModeViolation(fragment, "Attempting to reuse fragment " + fragment + " with previous ID " + previousWho));
        applyStrictModePolicy(fragment).getClass();
    }
}
