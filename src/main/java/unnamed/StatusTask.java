/*
 * Clears the controller's busy flag first and then shows a single message chosen from the status,
 * on whatever thread runs it.
 */
package unnamed;

/**
 * A failed portal request that keeps the stored credentials: status 0 is no answer at all.
 */
public final class StatusTask implements Runnable {
    public final PinLoginController controller;
    public final int status;
    public final int mode;

    public StatusTask(PinLoginController controller, int status, int mode) {
        this.controller = controller;
        this.status = status;
        this.mode = mode;
    }

    @Override
    public final void run() {
        controller.setBusy(false);
        // Cases are checked in order: 429 gets its own text, any 5xx gets the unavailable text,
        // and all other codes fall through to the last case. For example, 404 reads as a refusal
        // with code 404.
        controller.showMessage(status == 0 ? "Нет связи с порталом. Проверьте подключение к сети и повторите."
                : status == 429 ? "Слишком много попыток. Повторите через несколько минут."
                : status >= 500 ? "Портал временно недоступен. Повторите позже."
                : "Портал отклонил запрос (код " + status + "). Повторите позже.");
    }
}
