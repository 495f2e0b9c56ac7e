package unnamed;

/** A non-2xx answer of callApi: the HTTP status and the server's X-Request-ID. */
public final class ApiException extends Exception {
    public final int statusCode;
    public final String requestId;

    public ApiException(String requestId, int statusCode) {
        super("HTTP " + statusCode);
        this.requestId = requestId == null ? "" : requestId;
        this.statusCode = statusCode;
    }
}
