package unnamed;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * On the main thread: hands each Set-Cookie value to the WebView's cookie store for the portal.
 * Every answer counts the latch down once; a refused cookie sets rejected. After the last one the
 * cookies are written to storage.
 */
public final class SetCookieTask implements Runnable, ValueCallback<Boolean> {
    public final ArrayList cookies;
    public final AtomicBoolean rejected;
    public final AtomicInteger remaining;
    public final CountDownLatch latch;

    public SetCookieTask(ArrayList cookies, AtomicBoolean rejected, AtomicInteger remaining, CountDownLatch latch) {
        this.cookies = cookies;
        this.rejected = rejected;
        this.remaining = remaining;
        this.latch = latch;
    }

    @Override
    public final void run() {
        for (Object cookie : cookies) CookieManager.getInstance().setCookie("https://learning-portal.example", (String) cookie, this);
    }

    @Override
    public final void onReceiveValue(Boolean accepted) {
        if (!Boolean.TRUE.equals(accepted)) rejected.set(true);
        if (remaining.decrementAndGet() == 0) CookieManager.getInstance().flush();
        latch.countDown();
    }
}
