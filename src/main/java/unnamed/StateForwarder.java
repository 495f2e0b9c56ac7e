/*
 * Each instance handles one event kind, fixed when built. Kind 0 clears config-changing on a
 * configuration change, and kind 1 hides the overlay on a memory-trim level. Kind 2 passes the
 * multi-window flag to setMenuVisible, and any other kind passes the picture-in-picture flag to
 * setToolbarVisible. Nothing happens unless target.isActive().
 */
package unnamed;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

/*
 * Consumer that forwards host callbacks, selected by kind, to the target while it is active.
 */
public final class StateForwarder implements ObjectConsumer {
    public final int kind;
    public final FragmentActivityHost target;

    public StateForwarder(FragmentActivityHost target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object input) {
        switch (kind) {
            case 0: {
                // Only the cast is done; the configuration values are not read.
                Configuration c = (Configuration) input;
                if (target.isActive()) target.setConfigChanging(false);
                break;
            }
            case 1: {
                Integer level = (Integer) input;
                // Only TRIM_MEMORY_COMPLETE acts; a null Integer throws when unboxed.
                if (target.isActive() && level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) target.setOverlayVisible(false);
                break;
            }
            case 2: {
                MultiWindowModeInfo v = (MultiWindowModeInfo) input;
                if (target.isActive()) {
                    boolean next = v.enabled;
                    target.setMenuVisible(next);
                }
                break;
            }
            default: {
                PictureInPictureModeInfo v = (PictureInPictureModeInfo) input;
                if (target.isActive()) {
                    boolean next = v.enabled;
                    target.setToolbarVisible(next);
                }
                break;
            }
        }
    }
}
