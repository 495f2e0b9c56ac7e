package unnamed;

/** A JS console error: the script's route and line, never the message text. */
public final class ConsoleErrorReport implements Runnable {
    public final Diagnostics owner;
    public final String source;
    public final int line;

    public ConsoleErrorReport(Diagnostics owner, String source, int line) {
        this.owner = owner;
        this.source = source;
        this.line = line;
    }

    @Override
    public final void run() {
        try { owner.writeEvent(owner.buildEvent("js_error", source, 0, line, "", null)); } catch (Exception ignored) {}
    }
}
