package unnamed;

/**
 * A refused PIN, on the lock screen (0) or in a settings check (1). At zero attempts left the
 * credentials are already wiped; the lock screen then opens the login page.
 */
public final class LoginErrorTask implements Runnable {
    public final PinLoginController controller;
    public final RetryLimitException error;
    public final int mode;

    public LoginErrorTask(PinLoginController controller, RetryLimitException error, int mode) {
        this.controller = controller;
        this.error = error;
        this.mode = mode;
    }

    @Override
    public final void run() {
        controller.setBusy(false);
        if (error.remaining == 0) {
            if (mode == 0) controller.startRelogin();
            controller.showMessage("PIN введён неверно 10 раз. Быстрый вход отключён, войдите с логином и паролем.");
            return;
        }
        controller.showMessage(error.waitSec > 0
                ? "PIN не принят. Осталось попыток: " + error.remaining + ". Следующая попытка через " + error.waitSec + " с."
                : "Неверный PIN. Осталось попыток: " + error.remaining + ".");
    }
}
