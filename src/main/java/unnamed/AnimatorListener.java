/*
 * An animator listener adapter whose constructor ignores both arguments and which overrides
 * nothing.
 */
package unnamed;

import android.animation.AnimatorListenerAdapter;

public final class AnimatorListener extends AnimatorListenerAdapter {
    public AnimatorListener(int kind, CredentialStore store) {}
}
