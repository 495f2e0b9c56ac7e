package unnamed;

/** A download waiting for the user to pick where it is saved: url, MIME type, cookie. */
public final class PendingDownload extends ActionModeWrapper {
    public PendingDownload(String url, String mimeType, String cookie) {
        this.url = url;
        this.mimeType = mimeType;
        this.cookie = cookie;
    }
}
