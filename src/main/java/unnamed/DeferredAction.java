/*
 * Always clears the controller's busy state first, then shows the message chosen by the mode; any
 * mode without its own case falls back to a generic retry message.
 */
package unnamed;

/**
 * Ends a controller step on the UI thread with a message. Mode 8 is a biometric prompt's error
 * (target is its callback): an empty message is a cancel and stays silent.
 */
public final class DeferredAction implements Runnable {
    public final Object target;
    public final String message;
    public final int mode;

    public DeferredAction(PinLoginController controller, int mode) {
        this(controller, null, mode);
    }

    public DeferredAction(Object target, String message, int mode) {
        this.target = target;
        this.message = message;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // The controller comes from either kind of target: a CredentialStore yields its payload
        // field, and anything else is cast directly, so a target of any other type throws
        // ClassCastException.
        PinLoginController controller = (PinLoginController) (target instanceof CredentialStore ? ((CredentialStore) target).payload : target);
        controller.setBusy(false);
        switch (mode) {
            case 0:
                controller.showMessage("Быстрый вход отключён. PIN и биометрия удалены с этого устройства.");
                break;
            case 1:
                controller.showMessage("Портал уже отключил это устройство. PIN и биометрия удалены.");
                break;
            case 2:
                controller.showMessage("Биометрия выключена. Вход по PIN остаётся.");
                break;
            case 8:
                // Mode 8 needs a non-null message, so it must be built with the three-argument
                // constructor; the two-argument constructor sets the message to null.
                if (!message.isEmpty()) controller.showMessage(message);
                break;
            case 12:
                controller.showMessage("Сохранённый PIN больше недействителен, быстрый вход отключён. Подключите его заново в настройках.");
                break;
            // Modes without a case here, for example 3, land in this branch and show the generic
            // retry text.
            default:
                controller.showMessage("Не удалось проверить PIN. Повторите попытку.");
                break;
        }
    }
}
