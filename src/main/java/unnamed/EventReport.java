package unnamed;

/** Writes one report as an event file, on the diagnostics thread. */
public final class EventReport implements Runnable {
    public final Diagnostics owner;
    public final String type;
    public final String route;
    public final int outcome;
    public final int input;
    public final String vector;
    public final Throwable throwable;

    public EventReport(Diagnostics owner, String type, String route, int outcome, int input, String vector, Throwable throwable) {
        this.owner = owner;
        this.type = type;
        this.route = route;
        this.outcome = outcome;
        this.input = input;
        this.vector = vector;
        this.throwable = throwable;
    }

    @Override
    public final void run() {
        // A failed write loses only this event.
        try { owner.writeEvent(owner.buildEvent(type, route, outcome, input, vector, throwable)); } catch (Exception ignored) {}
    }
}
