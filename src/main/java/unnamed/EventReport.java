package unnamed;

/** Writes one report as an event file, on the diagnostics thread. */
public final class EventReport implements Runnable {
    public final Diagnostics owner;
    public final String kind;
    public final String route;
    public final int httpStatus;
    public final int errorCode;
    public final String requestId;
    public final Throwable throwable;

    public EventReport(Diagnostics owner, String kind, String route, int httpStatus, int errorCode, String requestId, Throwable throwable) {
        this.owner = owner;
        this.kind = kind;
        this.route = route;
        this.httpStatus = httpStatus;
        this.errorCode = errorCode;
        this.requestId = requestId;
        this.throwable = throwable;
    }

    @Override
    public final void run() {
        // A failed write loses only this event.
        try { owner.writeEvent(owner.buildEvent(kind, route, httpStatus, errorCode, requestId, throwable)); } catch (Exception ignored) {}
    }
}
