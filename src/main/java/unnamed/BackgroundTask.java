package unnamed;

import android.provider.DocumentsContract;

import java.io.IOException;

import ru.calrafen.app.MainActivity;

public final class BackgroundTask implements Runnable {
    public final int mode;
    public final Object target;
    public final Object payload;
    public final Object extra;

    public BackgroundTask(
            final Object target,
            final Object payload,
            final Object extra,
            final int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                final PinLoginController controller = (PinLoginController) target;
                final javax.crypto.Cipher cipher = (javax.crypto.Cipher) payload;
                final String prefix = (String) extra;
                if (!controller.relockPending && !controller.paused) {
                    controller.biometrics.authenticate(
                            cipher, true, new CredentialStore(controller, prefix, 6));
                } else {
                    controller.setBusy(false);
                }
                break;
            }
            case 1: {
                final PinLoginController controller = (PinLoginController) target;
                final char[] pin = (char[]) payload;
                final PinCallback callback = (PinCallback) extra;
                try {
                    String unlocked = controller.credentials.unlockWithPin(pin);
                    controller.runOnUi(new BackgroundTask(controller, callback, unlocked, 2));
                } catch (final RetryLimitException retry) {
                    controller.runOnUi(new LoginErrorTask(controller, retry, 1));
                } catch (final CredentialInvalidatedException invalid) {
                    controller.runOnUi(new DeferredAction(controller, 12));
                } catch (final Exception ignored) {
                    controller.runOnUi(new DeferredAction(controller, 13));
                } finally {
                    java.util.Arrays.fill(pin, '\u0000');
                }
                break;
            }
            case 2: {
                final PinLoginController controller = (PinLoginController) target;
                final PinCallback callback = (PinCallback) payload;
                final String pin = (String) extra;
                controller.setBusy(false);
                callback.accept(pin);
                break;
            }
            case 3: {
                final CredentialStore store = (CredentialStore) target;
                final javax.crypto.Cipher cipher = (javax.crypto.Cipher) payload;
                final String prefix = (String) extra;
                final PinLoginController controller = (PinLoginController) store.payload;
                try {
                    controller.credentials.saveBiometricCredential(cipher, prefix);
                    controller.runOnUi(new ResetTask(5, store));
                } catch (final Exception error) {
                    controller.onDeviceAccessError("save", error);
                }
                break;
            }
            case 4: {
                final MainActivity activity = (MainActivity) target;
                final ActionModeWrapper request = (ActionModeWrapper) payload;
                final android.net.Uri destination = (android.net.Uri) extra;
                java.net.HttpURLConnection connection = null;
                try {
                    String workingUrl = (String) request.url;
                    String mimeType = (String) request.mimeType;
                    boolean saved = false;
                    for (int redirect = 0; redirect < 4; redirect++) {
                        if (!FontCompatHelper.isSameOrigin(workingUrl, "https://learning-portal.example")) {
                            throw new IOException("External redirect");
                        }
                        connection = (java.net.HttpURLConnection)
                                new java.net.URL(workingUrl).openConnection();
                        connection.setConnectTimeout(20_000);
                        connection.setReadTimeout(30_000);
                        connection.setInstanceFollowRedirects(false);
                        connection.setRequestProperty("Accept-Encoding", "identity");
                        connection.setRequestProperty(
                                "User-Agent",
                                "SampleAppAndroid/70.2.3.214308958");
                        String cookie = (String) request.cookie;
                        if (cookie != null) {
                            connection.setRequestProperty("Cookie", cookie);
                        }
                        int status = connection.getResponseCode();
                        if (status == 301 || status == 302 || status == 303
                                || status == 307 || status == 308) {
                            String location = connection.getHeaderField("Location");
                            if (location == null) {
                                throw new IOException("Missing redirect");
                            }
                            workingUrl = new java.net.URL(
                                    new java.net.URL(workingUrl), location).toString();
                            connection.disconnect();
                            connection = null;
                            continue;
                        }
                        if (status != 200 || FontCompatHelper.parseLongOrNull(
                                connection.getHeaderField("Content-Length")) > 200L * 1024L * 1024L) {
                            throw new IOException("Download unavailable");
                        }
                        final String contentType = connection.getContentType();
                        if (!FontCompatHelper.isDownloadableContentType(mimeType, contentType)) {
                            throw new IOException("Session expired or unexpected download type");
                        }
                        long expectedLength = FontCompatHelper.parseLongOrNull(
                                connection.getHeaderField("Content-Length"));
                        try (java.io.BufferedInputStream input =
                                new java.io.BufferedInputStream(connection.getInputStream());
                             java.io.OutputStream output = activity.getContentResolver()
                                     .openOutputStream(destination, "w")) {
                            if (output == null) {
                                throw new IOException("No destination");
                            }
                            if ("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(
                                    mimeType.split(";", 2)[0].trim().toLowerCase(java.util.Locale.ROOT))) {
                                input.mark(8);
                                byte[] magic = new byte[4];
                                for (int index = 0; index < magic.length; index++) {
                                    int value = input.read();
                                    if (value < 0) {
                                        throw new IOException("Incomplete workbook");
                                    }
                                    magic[index] = (byte) value;
                                }
                                input.reset();
                                if (magic[0] != 'P' || magic[1] != 'K'
                                        || magic[2] != 3 || magic[3] != 4) {
                                    throw new IOException("Not an XLSX archive");
                                }
                            }
                            byte[] buffer = new byte[65_536];
                            long copied = 0L;
                            int count;
                            while ((count = input.read(buffer)) != -1) {
                                copied += count;
                                if (copied > 200L * 1024L * 1024L
                                        || Thread.currentThread().isInterrupted()) {
                                    throw new IOException("Download cancelled or too large");
                                }
                                output.write(buffer, 0, count);
                            }
                            if (expectedLength >= 0L && copied != expectedLength) {
                                throw new IOException("Incomplete download");
                            }
                        }
                        saved = true;
                        break;
                    }
                    if (!saved) {
                        throw new IOException("Too many redirects");
                    }
                    activity.runOnUiThread(new ActivityAction(activity, 2));
                } catch (final Exception error) {
                    MainActivity.logError("download_error", (String) request.url, 0, 0, "", error);
                    try {
                        DocumentsContract.deleteDocument(activity.getContentResolver(), destination);
                    } catch (final Exception ignored) {
                        // Cleanup is best-effort.
                    }
                    activity.runOnUiThread(new ActivityAction(activity, 3));
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                break;
            }
            default: {
                final MainWebViewClient client = (MainWebViewClient) target;
                final android.webkit.WebView view = (android.webkit.WebView) payload;
                final String url = (String) extra;
                final MainActivity activity = client.activity;
                if (!activity.destroyed && activity.webView == view) {
                    view.loadUrl(url);
                }
                break;
            }
        }
    }
}
