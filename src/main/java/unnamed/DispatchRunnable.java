/*
 * Calls show(false) on the target TooltipHelper when mode is 0 and hide() for any other mode, so
 * one class serves both posted actions.
 */
package unnamed;

public final class DispatchRunnable implements Runnable {
    public final int mode;
    public final TooltipHelper target;

    public DispatchRunnable(TooltipHelper target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.target.show(false);
                break;
            default:
                this.target.hide();
                break;
        }
    }
}
