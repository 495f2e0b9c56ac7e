/*
 * Static helpers gathered in one abstract class: URL origin checks and redirect mapping for one
 * fixed portal origin, a guarded JSON HTTP client that shares cookies with the WebView cookie
 * store, PIN checks and PBKDF2 key derivation, font-family XML parsing and closest-font matching,
 * vector path-data parsing, and compat shims for key dispatch, text layout, tooltips and resources
 * on older API levels. Every URL helper funnels through getHttpsOrigin and isSameOrigin.
 * resolveRedirectUrl tries the specific mappers in a fixed order and returns the first non-empty
 * result, with the empty string meaning no match throughout. Several reflective lookups are cached
 * in static fields next to a checked flag, so a failed lookup is not retried. The instance members
 * are a small typeface and view surface whose base versions return null, throw, or go through a
 * temporary file.
 */
package unnamed;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.BaseBundle;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.util.TypedValue;
import android.util.Xml;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.window.BackEvent;

import androidx.lifecycle.LegacySavedStateHandleController$tryToAddRecreator$1;
import androidx.lifecycle.SavedStateHandleController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.calrafen.app.MainActivity;
import ru.calrafen.app.R;

/**
 * Abstract only because of the getViewById and isFontSupported hooks at the end; none of the
 * static helpers need an instance.
 */
public abstract class FontCompatHelper {

    /**
     * Set once dispatchKeyEvent has tried to find the action bar's onMenuKeyEvent, whether or not
     * the method was found.
     */
    public static boolean menuKeyMethodChecked;
    /**
     * Result of that lookup. It stays null when the method is absent, and dispatchKeyEvent then
     * skips the action-bar step for every event.
     */
    public static Method onMenuKeyEventMethod;
    /**
     * Set after the first attempt to reach Dialog's private key-listener field, so a failed
     * attempt is not repeated.
     */
    public static boolean dialogKeyListenerChecked;
    /**
     * Accessible handle to Dialog's listener field, or null if the field could not be found.
     */
    public static Field dialogKeyListenerField;
    public static Field reflectedField;
    public static boolean reflectedFieldChecked;
    /**
     * ThemedResourceCache class found by flushThemedResourceCache. It stays null if the class is
     * absent on this platform, and every later flush then returns at once.
     */
    public static Class themedResourceCacheClass;
    public static boolean themedCacheClassChecked;
    /**
     * Accessible mUnthemedEntries field of that class. Null means the field was not found, and
     * flushing then does nothing.
     */
    public static Field unthemedEntriesField;
    public static boolean unthemedEntriesChecked;
    public static Field secondReflectedField;
    public static boolean secondReflectedFieldChecked;
    /**
     * Trace tag read by reflection on pre-Q devices and passed to isTagEnabled. It is only
     * meaningful once isTagEnabledMethod is non-null.
     */
    public static long traceTagApp;
    /**
     * Also acts as the initialised flag for the pre-Q trace lookup. If it stays null after a
     * failed lookup, the next call tries the lookup again.
     */
    public static Method isTagEnabledMethod;

    public FontCompatHelper() {
        new ConcurrentHashMap<>();
    }

    public FontCompatHelper(int i) {}

    /**
     * Decides whether a response is a file download rather than a page to show. Only the media
     * type before any ';' parameter is compared, lower-cased. HTML, XHTML, JSON and problem+json
     * are always refused. When the declared type is the spreadsheet type, the response must also
     * be that type or octet-stream. Example: declared spreadsheet with contentType 'text/plain;
     * charset=utf-8' gives false, and so does a null contentType, which becomes empty.
     * declaredMimeType is only split after the four fixed types are ruled out, and it must be
     * non-null at that point.
     */
    public static boolean isDownloadableContentType(String declaredMimeType, String contentType) {
        if (contentType == null) {
            contentType = "";
        } else {
            // The split limit of 2 keeps only the text before the first ';', so 'Text/HTML;
            // charset=utf-8' becomes 'text/html'.
            contentType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        }
        return !(contentType.equals("text/html") ||
                contentType.equals("application/xhtml+xml") ||
                contentType.equals("application/json") ||
                contentType.equals("application/problem+json") ||
                ("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(declaredMimeType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT)) &&
                        !contentType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") &&
                        !contentType.equals("application/octet-stream")));
    }

    /**
     * Multiplies by the display density and rounds to the nearest pixel. For example, 18 dp at
     * density 2.75 is 49.5, which rounds to 50.
     */
    public static int dpToPx(View view, int dp) {
        return Math.round(dp * view.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a decorative icon tile: a light rounded background with 20 dp corners and no stroke,
     * plus 18 dp padding on every side. It is excluded from accessibility, so screen readers skip
     * it.
     */
    public static ImageView createIconView(MainActivity activity, int iconResId) {
        ImageView iconView = new ImageView(activity);
        iconView.setImageResource(iconResId);
        iconView.setBackground(createRoundedDrawable(iconView, Color.rgb(228, 239, 247), 0, 20));
        iconView.setPadding(
                dpToPx(iconView, 18),
                dpToPx(iconView, 18),
                dpToPx(iconView, 18),
                dpToPx(iconView, 18)
        );
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return iconView;
    }

    /**
     * Maps the error list page and its clear or export actions to the canonical error list URL.
     * For example, '/admin/system/errors/export' gives the origin plus '/admin/system/errors'. Any
     * other input, including a parse failure, gives the empty string, which resolveRedirectUrl
     * treats as no match.
     */
    public static String adminErrorsRedirectUrl(String url) {
        String adminErrorsUrl = "";
        // isSameOrigin already rejects non-https URLs, URLs with user info and malformed URLs
        // before any path is looked at.
        if (isSameOrigin(url, "https://learning-portal.example")) {
            try {
                String path = new URI(url).getRawPath();
                // String.matches must match the whole path, so a trailing segment such as
                // '/errors/export/x' does not match.
                if (path != null &&
                        path.matches("/admin/system/errors(?:/(?:clear|export))?")) {
                    adminErrorsUrl = getHttpsOrigin("https://learning-portal.example").concat("/admin/system/errors");
                }
            } catch (URISyntaxException ignored) {
                adminErrorsUrl = "";
            } catch (IllegalArgumentException ignored) {
                adminErrorsUrl = "";
            }
        }
        return adminErrorsUrl;
    }

    /**
     * Tries the mappers in a fixed order and returns the first non-empty result, so a path claimed
     * by an earlier mapper never reaches a later one. If none matches, payment pages are checked
     * next and online-session paths last. An empty string means no redirect applies.
     */
    public static String resolveRedirectUrl(String url) {
        String resolvedUrl = authRedirectUrl(url);
        if (!resolvedUrl.isEmpty()) {
            return resolvedUrl;
        }
        resolvedUrl = adminPriceRedirectUrl(url);
        if (!resolvedUrl.isEmpty()) {
            return resolvedUrl;
        }
        resolvedUrl = adminUserRedirectUrl(url);
        if (!resolvedUrl.isEmpty()) {
            return resolvedUrl;
        }
        resolvedUrl = reviewRedirectUrl(url);
        if (!resolvedUrl.isEmpty()) {
            return resolvedUrl;
        }
        resolvedUrl = adminErrorsRedirectUrl(url);
        if (!resolvedUrl.isEmpty()) {
            return resolvedUrl;
        }
        resolvedUrl = "";
        String paymentUrl = "";
        if (isSameOrigin(url, "https://learning-portal.example")) {
            try {
                String path = new URI(url).getRawPath();
                // Payment ids are 20 to 128 characters from the URL-safe base64 alphabet. The raw
                // path is matched, so an encoded character such as %2F fails the pattern instead
                // of being decoded first.
                if (path != null && path.matches("/cabinet/payments/[A-Za-z0-9_-]{20,128}")) {
                    paymentUrl = getHttpsOrigin("https://learning-portal.example").concat(path);
                }
            } catch (URISyntaxException ignored) {
            } catch (IllegalArgumentException ignored) {
            }
        }
        // The online-session rule runs only when no payment URL was found. For example,
        // '/online/42/launch' maps to the origin plus '/online/42', and '/online/42' maps to
        // itself.
        if (paymentUrl.isEmpty()) {
            if (isSameOrigin(url, "https://learning-portal.example")) {
                try {
                    // Unlike the other rules, this one matches the decoded path from getPath, not
                    // the raw path.
                    String path = new URI(url).getPath();
                    if (path != null && path.matches("/online/[0-9]+(?:/launch)?")) {
                        resolvedUrl = getHttpsOrigin("https://learning-portal.example") + path.replaceFirst("/launch$", "");
                    }
                } catch (URISyntaxException ignored) {
                    resolvedUrl = "";
                } catch (IllegalArgumentException ignored) {
                    resolvedUrl = "";
                }
            }
            paymentUrl = resolvedUrl;
        }
        return paymentUrl;
    }

    /**
     * Bit 1 of style asks for bold (weight 700, else 400) and bit 2 asks for italic. The distance
     * counts the weight difference twice and adds 1 for an italic mismatch, so weight dominates.
     * For a bold italic request, an upright 700 scores 1 and an italic 600 scores 200, so the
     * upright font wins. Ties keep the earlier font, and an empty array returns null.
     */
    public static FontInfo findClosestFont(FontInfo[] availableFonts, int style) {
        int targetWeight;
        if ((style & 1) == 0) {
            targetWeight = 400;
        } else {
            targetWeight = 700;
        }
        boolean italic = (style & 2) != 0;
        FontInfo closestFont = null;
        int minDistance = Integer.MAX_VALUE;
        for (FontInfo fontInfo : availableFonts) {
            int distance = (Math.abs(fontInfo.weight - targetWeight) * 2) +
                    (fontInfo.italic == italic ? 0 : 1);
            if (closestFont == null || minDistance > distance) {
                closestFont = fontInfo;
                minDistance = distance;
            }
        }
        return closestFont;
    }

    /**
     * Empties the unthemed entries of a platform ThemedResourceCache reached by reflection. The
     * class lookup and the field lookup each run once, guarded by their checked flags. A missing
     * class or field is therefore logged once, and later calls return immediately.
     */
    public static void flushThemedResourceCache(Object themedCache) {
        if (!themedCacheClassChecked) {
            try {
                themedResourceCacheClass = Class.forName("android.content.res.ThemedResourceCache");
            } catch (ClassNotFoundException e) {
                Log.e("ResourcesFlusher", "Could not find ThemedResourceCache class", e);
            }
            themedCacheClassChecked = true;
        }
        if (themedResourceCacheClass == null) {
            return;
        }
        if (!unthemedEntriesChecked) {
            try {
                unthemedEntriesField = themedResourceCacheClass.getDeclaredField("mUnthemedEntries");
                unthemedEntriesField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                Log.e("ResourcesFlusher", "Could not retrieve ThemedResourceCache#mUnthemedEntries field", e);
            }
            unthemedEntriesChecked = true;
        }
        if (unthemedEntriesField == null) {
            return;
        }
        LongSparseArray unthemedEntries = null;
        try {
            unthemedEntries = (LongSparseArray) unthemedEntriesField.get(themedCache);
        } catch (IllegalAccessException e) {
            Log.e("ResourcesFlusher", "Could not retrieve value from ThemedResourceCache#mUnthemedEntries", e);
        }
        if (unthemedEntries != null) {
            // Clears the map in place; the cache object that holds it is kept.
            unthemedEntries.clear();
        }
    }

    /**
     * Turns a biometric error code into a localized message. 1 means hardware unavailable, 7 and 9
     * both mean lockout, 10 means user cancelled, 11 means no enrolled fingerprints and 12 means
     * no hardware. Any other code is logged and falls back to a default message. A null context
     * gives the empty string.
     */
    public static String getBiometricErrorString(Context context, int error) {
        if (context == null) {
            return "";
        }

        if (error == 1) {
            return context.getString(R.string.fingerprint_error_hw_not_available);
        } else if (error != 7) {
            if (error != 9) {
                if (error == 10) {
                    return context.getString(R.string.fingerprint_error_user_canceled);
                } else if (error == 11) {
                    return context.getString(R.string.fingerprint_error_no_fingerprints);
                } else if (error == 12) {
                    return context.getString(R.string.fingerprint_error_hw_not_present);
                } else {
                    Log.e("BiometricUtils", "Unknown error code: " + error);
                    return context.getString(R.string.default_error_msg);
                }
            }
        }

        // Reached only for codes 7 and 9, because every other path returns earlier.
        return context.getString(R.string.fingerprint_error_lockout);
    }

    /**
     * Maps a primitive class to its wrapper by its type name and returns any other class
     * unchanged. The class examined is always ValueType's; the argument only passes a null check.
     */
    public static final Class getBoxedClass(ObjectType objectType) {
        // getClass throws NullPointerException for a null argument, so this line is just a null
        // check.
        objectType.getClass();
        if (ValueType.class.isPrimitive()) {
            switch (ValueType.class.getName()) {
                case "boolean":
                    return Boolean.class;
                case "byte":
                    return Byte.class;
                case "char":
                    return Character.class;
                case "double":
                    return Double.class;
                case "float":
                    return Float.class;
                case "int":
                    return Integer.class;
                case "long":
                    return Long.class;
                case "short":
                    return Short.class;
                case "void":
                    return Void.class;
                default:
                    break;
            }
        }
        return ValueType.class;
    }

    /**
     * Returns an InflatedColor only when the XML element declares the attribute in the android
     * namespace. A plain color literal becomes a value carrying just that integer. Otherwise the
     * attribute's resource id is inflated as a complex color, and an inflation failure is logged.
     * Both a missing attribute and a failed inflation yield a value of 0.
     */
    public static InflatedColor loadComplexColor(TypedArray typedArray, XmlPullParser parser, Resources.Theme theme, String attrName, int attrId) {
        if (parser.getAttributeValue("http://schemas.android.com/apk/res/android", attrName) != null) {
            TypedValue typedValue = new TypedValue();
            typedArray.getValue(attrId, typedValue);
            // The TYPE_FIRST_COLOR_INT to TYPE_LAST_COLOR_INT range covers the literal color
            // forms, so data already holds the packed ARGB value.
            if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
                    typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return new InflatedColor(null, null, typedValue.data);
            }
            Resources resources = typedArray.getResources();
            int attrResId = typedArray.getResourceId(attrId, 0);

            InflatedColor complexColor = null;
            try {
                complexColor = InflatedColor.inflate(resources, attrResId, theme);
            } catch (Exception e) {
                Log.e("ComplexColorCompat", "Failed to inflate ComplexColor.", e);
            }
            if (complexColor != null) {
                return complexColor;
            }
        }

        return new InflatedColor(null, null, 0);
    }

    /**
     * Returns null when the element itself does not declare the attribute, even if the TypedArray
     * would supply a value from a style or theme.
     */
    public static String getOptionalString(TypedArray typedArray, XmlPullParser parser, String attrName, int attrIndex) {
        if (!hasAttribute(parser, attrName)) {
            return null;
        }

        return typedArray.getString(attrIndex);
    }

    /**
     * Reads the parent declared in the manifest. The parentActivityName attribute comes first,
     * then the PARENT_ACTIVITY meta-data entry. A meta-data value starting with '.' is resolved
     * against the app package, so '.ui.Home' in package 'a.b' becomes 'a.b.ui.Home'. Returns null
     * when neither is set, and turns a failed lookup for this activity into
     * IllegalArgumentException.
     */
    public static String getParentActivityName(Activity activity) {
        try {
            ComponentName componentName = activity.getComponentName();
            PackageManager packageManager = activity.getPackageManager();
            int flags;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                flags = 269222528;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                flags = 787072;
            } else {
                flags = 640;
            }
            ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, flags);
            String parentActivityName = activityInfo.parentActivityName;
            if (parentActivityName != null) {
                return parentActivityName;
            }
            BaseBundle metaData = activityInfo.metaData;
            if (metaData != null) {
                String metaDataName = metaData.getString("android.support.PARENT_ACTIVITY");
                if (metaDataName != null) {
                    if (metaDataName.charAt(0) == '.') {
                        return activity.getPackageName() + metaDataName;
                    }
                    return metaDataName;
                }
            }
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Captures what a StaticLayout needs to measure this TextView's text. From API 28 the
     * platform's own params object is used. Before that, the view's paint is copied and a text
     * direction heuristic is chosen. Password fields are always LTR; otherwise the view's explicit
     * text direction decides. An inherited or unknown setting follows the layout direction.
     */
    public static StaticLayoutParams createStaticLayoutParams(TextView textView) {
        boolean isRtlLayout = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new StaticLayoutParams(TextViewApi28.getTextMetricsParams(textView));
        } else {
            // Copied so the params keep the paint as it is now, even if the view's paint changes
            // later.
            TextPaint textPaint = new TextPaint(textView.getPaint());
            int breakStrategy = textView.getBreakStrategy();
            int hyphenationFrequency = textView.getHyphenationFrequency();
            TextDirectionHeuristic textDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR;
            if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
                textDirectionHeuristic = TextDirectionHeuristics.LTR;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (textView.getInputType() & 15) == 3) {
                    byte directionality = Character.getDirectionality(TextViewApi28.getDigitStrings(PlatformUtils.getDecimalSymbols(textView.getTextLocale()))[0].codePointAt(0));
                    if (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                        textDirectionHeuristic = TextDirectionHeuristics.RTL;
                    } else {
                        textDirectionHeuristic = TextDirectionHeuristics.LTR;
                    }
                } else {
                    // Remembered for the default case of the switch below.
                    if (textView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                        isRtlLayout = true;
                    }
                    // TEXT_DIRECTION_INHERIT and any unlisted value fall to default. An RTL layout
                    // then picks FIRSTSTRONG_RTL; otherwise the preset FIRSTSTRONG_LTR stays.
                    switch (textView.getTextDirection()) {
                        case View.TEXT_DIRECTION_ANY_RTL:
                            textDirectionHeuristic = TextDirectionHeuristics.ANYRTL_LTR;
                            break;
                        case View.TEXT_DIRECTION_LTR:
                            textDirectionHeuristic = TextDirectionHeuristics.LTR;
                            break;
                        case View.TEXT_DIRECTION_RTL:
                            textDirectionHeuristic = TextDirectionHeuristics.RTL;
                            break;
                        case View.TEXT_DIRECTION_LOCALE:
                            textDirectionHeuristic = TextDirectionHeuristics.LOCALE;
                            break;
                        case View.TEXT_DIRECTION_FIRST_STRONG_LTR:
                            textDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR;
                            break;
                        case View.TEXT_DIRECTION_FIRST_STRONG_RTL:
                            textDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                            break;
                        default:
                            if (isRtlLayout) {
                                textDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                            }
                            break;
                    }
                }
            }
            return new StaticLayoutParams(textPaint, textDirectionHeuristic, breakStrategy, hyphenationFrequency);
        }
    }

    /**
     * Only the android namespace is checked, so an app-namespace attribute with the same name does
     * not count.
     */
    public static boolean hasAttribute(XmlPullParser xmlPullParser, String attribute) {
        return xmlPullParser.getAttributeValue("http://schemas.android.com/apk/res/android", attribute) != null;
    }

    /**
     * From API 29 the public API answers directly. Earlier, Trace.isTagEnabled and TRACE_TAG_APP
     * are found by reflection and cached. An exception thrown inside isTagEnabled is rethrown
     * unchecked with its cause unwrapped. A lookup or access failure is logged at verbose level
     * and reported as not enabled.
     */
    public static boolean isTraceEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return TraceApi29.isEnabled();
        }
        try {
            if (isTagEnabledMethod == null) {
                traceTagApp = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", Long.TYPE);
            }
            return (Boolean) isTagEnabledMethod.invoke(null, traceTagApp);
        } catch (Exception e) {
            if (e instanceof InvocationTargetException) {
                Throwable targetException = ((InvocationTargetException) e).getCause();
                if (targetException instanceof RuntimeException) {
                    throw (RuntimeException) targetException;
                }
                throw new RuntimeException(targetException);
            }
            Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
            return false;
        }
    }

    /**
     * Only 4 and 6 are supported. Each gets Russian text with the matching plural form. Any other
     * length is reported through AppLogger.argumentError and, if that call returns, gives null.
     */
    public static String getPinLengthLabel(int pinLength) {
        if (pinLength != 4 && pinLength != 6) {
            AppLogger.argumentError("Unsupported PIN length");
            return null;
        }

        return pinLength == 4 ? "4 цифры" : "6 цифр";
    }

    /**
     * True only for a non-null array of exactly expectedLength ASCII digits, where expectedLength
     * must itself be 4 or 6. For example, '1','2','3','4' with 4 passes, the same array with 6
     * fails, and any length of 5 fails. Non-ASCII digits fail because each char is compared with
     * '0' to '9'.
     */
    public static boolean isDigitsOfLength(char[] pinDigits, int expectedLength) {
        if (pinDigits == null || (expectedLength != 4 && expectedLength != 6) ||
                pinDigits.length != expectedLength) {
            return false;
        }

        for (char digit : pinDigits) {
            if (digit < '0' || digit > '9') {
                return false;
            }
        }

        return true;
    }

    /**
     * With a theme, style and theme references are resolved, with no default style attribute or
     * resource. Without one, only the raw attribute set is read against the resources.
     */
    public static TypedArray obtainAttributes(Resources resources, Resources.Theme theme, AttributeSet set, int[] attrs) {
        if (theme == null) {
            return resources.obtainAttributes(set, attrs);
        } else {
            return theme.obtainStyledAttributes(set, attrs, 0, 0);
        }
    }

    public static String getHttpsOrigin(String url) {
        if (url == null || url.length() > 8192 || url.indexOf('\\') >= 0) {
            return "";
        }

        try {
            URI uri = new URI(url);
            // getPort is -1 when no port is written, so that case passes the checks and is then
            // treated like 443.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || !(uri.getHost() != null) || !(uri.getRawUserInfo() == null) || !(uri.getPort() != 0) || uri.getPort() > 65535) {
                return "";
            }

            int port = uri.getPort();
            return "https://" + uri.getHost().toLowerCase(Locale.ROOT) + ((port != -1 && port != 443) ? ":" + port : "");
        } catch (URISyntaxException e) {
            return "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * Parses a font-family resource into one of two forms. If both a provider authority and a
     * provider package are declared, it builds provider font queries; otherwise each font child
     * becomes a file entry. Unknown child elements are skipped whole with skipSubTree. The result
     * is null when no usable entries exist or the root element is not font-family.
     */
    public static FontFamilyBase parseFontFamilyXml(XmlResourceParser xmlResourceParser, Resources resources) throws IOException, XmlPullParserException {
        int eventType;
        while (true) {
            eventType = xmlResourceParser.next();
            // Anything before the root element is skipped.
            if (eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

        if (eventType != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        } else {
            // require throws unless the root element is font-family, so a different root fails
            // here with an exception.
            xmlResourceParser.require(XmlPullParser.START_TAG, null, "font-family");
            if (xmlResourceParser.getName().equals("font-family")) {
                TypedArray typedArray = resources.obtainAttributes(Xml.asAttributeSet(xmlResourceParser), AttributeIds.FONT_FAMILY_ATTRS);

                String providerAuthority = typedArray.getString(0);

                String providerPackage = typedArray.getString(5);

                String query = typedArray.getString(6);

                String secondaryQuery = typedArray.getString(2);
                int certificatesResId = typedArray.getResourceId(1, 0);
                int fetchStrategy = typedArray.getInteger(3, 1);
                int fetchTimeout = typedArray.getInteger(4, 500);

                String systemFontFamilyName = typedArray.getString(7);

                // Recycled before the children are read, because every family attribute has
                // already been copied into a local.
                typedArray.recycle();
                if (providerAuthority != null && providerPackage != null) {
                    // loadSignatures returns an empty list when no certificates resource is given.
                    List<List<byte[]>> certificates = loadSignatures(resources, certificatesResId);
                    ArrayList queries = new ArrayList();
                    // Reads until the family's own end tag. Each child's end tag is consumed by
                    // skipSubTree or by the inner loops, so the next END_TAG seen here belongs to
                    // the family.
                    while (xmlResourceParser.next() != XmlPullParser.END_TAG) {
                        if (xmlResourceParser.getEventType() == XmlPullParser.START_TAG) {
                            if (xmlResourceParser.getName().equals("fallback")) {
                                TypedArray fallbackArray = resources.obtainAttributes(Xml.asAttributeSet(xmlResourceParser), AttributeIds.FONT_FALLBACK_ATTRS);
                                FontQuery fallbackQuery;
                                try {
                                    String fallbackText = fallbackArray.getString(0);

                                    String fallbackName = fallbackArray.getString(1);
                                    String fallbackVariation = fallbackArray.getString(2);
                                    if (fallbackText == null) {
                                        throw new XmlPullParserException("query attribute must be set in fallback element");
                                    }
                                    // Consumes anything nested inside the fallback element, up to
                                    // its own end tag.
                                    while (xmlResourceParser.next() != XmlPullParser.END_TAG) {
                                        skipSubTree(xmlResourceParser);
                                    }
                                    fallbackQuery = new FontQuery(providerAuthority, providerPackage, fallbackText, certificates, fallbackName, fallbackVariation);
                                } catch (Throwable failure) {
                                    // Release the attributes before passing the failure on.
                                    if (fallbackArray != null) {
                                        try {
                                            if (!(fallbackArray instanceof AutoCloseable)) {
                                                if (fallbackArray instanceof ExecutorService) {
                                                    ExecutorHelper.closeExecutor((ExecutorService) fallbackArray);
                                                } else {
                                                    fallbackArray.recycle();
                                                }
                                            } else {
                                                fallbackArray.close();
                                            }
                                        } catch (Throwable closeFailure) {
                                            failure.addSuppressed(closeFailure);
                                        }
                                    }
                                    throw failure;
                                }
                                // On success the array is released the same way as on failure:
                                // close where TypedArray is AutoCloseable, recycle otherwise.
                                if (fallbackArray instanceof AutoCloseable) {
                                    fallbackArray.close();
                                } else if (fallbackArray instanceof ExecutorService) {
                                    ExecutorHelper.closeExecutor((ExecutorService) fallbackArray);
                                } else {
                                    fallbackArray.recycle();
                                }
                                queries.add(fallbackQuery);
                            } else {
                                skipSubTree(xmlResourceParser);
                            }
                        }
                    }
                    // If any fallback element is present, the query attribute is ignored entirely.
                    if (!queries.isEmpty()) {
                        return new FontFamilyResult(queries, fetchStrategy, fetchTimeout, systemFontFamilyName);
                    }
                    // Without fallbacks the query attribute is required. The secondary query, if
                    // present, is appended after it with the same certificates.
                    if (query != null) {
                        queries.add(new FontQuery(providerAuthority, providerPackage, query, certificates, null, null));
                        if (secondaryQuery != null) {
                            queries.add(new FontQuery(providerAuthority, providerPackage, secondaryQuery, certificates, null, null));
                        }
                        return new FontFamilyResult(queries, fetchStrategy, fetchTimeout, systemFontFamilyName);
                    }
                    // Neither form is present: this is reported through AppLogger.argumentError,
                    // and the result is null if that call returns.
                    AppLogger.argumentError("The provider font XML requires query attribute or fallback children.");
                    return null;
                } else {
                    ArrayList fontEntries = new ArrayList();
                    while (xmlResourceParser.next() != XmlPullParser.END_TAG) {
                        if (xmlResourceParser.getEventType() == XmlPullParser.START_TAG) {
                            if (xmlResourceParser.getName().equals("font")) {
                                TypedArray fontArray = resources.obtainAttributes(Xml.asAttributeSet(xmlResourceParser), AttributeIds.FONT_ATTRS);
                                // For each property a second attribute index, when present,
                                // overrides the first: weight 8 over 1, style 6 over 2, ttc index
                                // 9 over 3, variation settings 7 over 4, and font source 5 over 0.
                                int weightIndex = 1;
                                if (fontArray.hasValue(8)) {
                                    weightIndex = 8;
                                }
                                int weight = fontArray.getInt(weightIndex, 400);

                                // Italic only when the style value is exactly 1. A missing value
                                // defaults to 0, which means upright.
                                boolean italic = 1 == fontArray.getInt(fontArray.hasValue(6) ? 6 : 2, 0);
                                int ttcIndexIndex = 3;
                                if (fontArray.hasValue(9)) {
                                    ttcIndexIndex = 9;
                                }

                                String variationSettings = fontArray.getString(fontArray.hasValue(7) ? 7 : 4);

                                int ttcIndex = fontArray.getInt(ttcIndexIndex, 0);
                                int fontIndex = fontArray.hasValue(5) ? 5 : 0;
                                // The same attribute is read both as a resource id and as a
                                // string, so the entry keeps the file name next to the id. The id
                                // is 0 when the value is not a reference.
                                int fontResId = fontArray.getResourceId(fontIndex, 0);
                                String fileName = fontArray.getString(fontIndex);

                                fontArray.recycle();
                                while (xmlResourceParser.next() != XmlPullParser.END_TAG) {
                                    skipSubTree(xmlResourceParser);
                                }
                                fontEntries.add(new FontFileEntry(fileName, weight, italic, variationSettings, ttcIndex, fontResId));
                            } else {
                                skipSubTree(xmlResourceParser);
                            }
                        }
                    }
                    // A family with no font children gives null rather than an empty family.
                    if (fontEntries.isEmpty()) {
                        return null;
                    }
                    return new FontFileFamily((FontFileEntry[]) fontEntries.toArray(new FontFileEntry[0]));
                }
            } else {
                skipSubTree(xmlResourceParser);
                return null;
            }
        }
    }

    /**
     * Maps the group-save action and the price-builder actions to their list pages. View pages
     * (the builder, preview, new or edit rule, and group price recommendation) are returned
     * unchanged on the canonical origin. For example, '/admin/price-builder/rules/7/delete' gives
     * the origin plus '/admin/price-builder'.
     */
    public static String adminPriceRedirectUrl(String url) {
        String adminRedirectUrl = "";
        if (isSameOrigin(url, "https://learning-portal.example")) {
            try {
                URI uri = new URI(url);
                String path = uri.getRawPath();
                // normalize drops '.' segments and resolves '..' segments. Requiring the raw path
                // to equal its normalized form means any dot segment leaves the URL unmatched.
                if (path != null && uri.normalize().getRawPath().equals(path)) {
                    if (path.equals("/admin/groups/save")) {
                        adminRedirectUrl = getHttpsOrigin("https://learning-portal.example").concat("/admin/groups");
                        return adminRedirectUrl;
                    } else if (path.matches("/admin/price-builder/(?:apply|decline|template|recommendation|rules/save)")) {
                        adminRedirectUrl = getHttpsOrigin("https://learning-portal.example").concat("/admin/price-builder");
                        return adminRedirectUrl;
                    } else if (path.matches("/admin/price-builder/rules/[0-9]+/delete")) {
                        adminRedirectUrl = getHttpsOrigin("https://learning-portal.example").concat("/admin/price-builder");
                        return adminRedirectUrl;
                    } else if (path.matches("/admin/price-builder(?:/preview|/rules/new|/rules/[0-9]+/edit)?") ||
                            path.matches("/admin/groups/[0-9]+/price-recommendation")) {
                        adminRedirectUrl = getHttpsOrigin("https://learning-portal.example").concat(path);
                        return adminRedirectUrl;
                    }
                }
            } catch (URISyntaxException ignored) {
            } catch (IllegalArgumentException ignored) {
            }
        }
        return adminRedirectUrl;
    }

    /**
     * Decodes certificate sets from an array resource. An id of 0 or an empty array gives an empty
     * list. The typed array is recycled in the finally block on every path, including the early
     * empty return.
     */
    public static List<List<byte[]>> loadSignatures(Resources resources, int certificatesResId) {
        if (certificatesResId == 0) {
            return Collections.emptyList();
        }
        TypedArray typedArray = resources.obtainTypedArray(certificatesResId);
        try {
            if (typedArray.length() == 0) {
                return Collections.emptyList();
            }
            ArrayList certificateSets = new ArrayList();
            // When the first item is a reference, each item names its own string array of
            // base64 certificates, producing one list per set, and items that resolve to id 0 are
            // skipped. Otherwise the resource itself is a single set.
            if (typedArray.getType(0) == TypedValue.TYPE_REFERENCE) {
                for (int index = 0; index < typedArray.length(); index++) {
                    int resourceId = typedArray.getResourceId(index, 0);
                    if (resourceId != 0) {
                        String[] stringArray = resources.getStringArray(resourceId);
                        ArrayList signatures = new ArrayList();
                        for (String encodedCertificate : stringArray) {
                            // Base64.DEFAULT accepts standard base64, including line breaks. A
                            // malformed entry throws IllegalArgumentException out of this method.
                            signatures.add(Base64.decode(encodedCertificate, Base64.DEFAULT));
                        }
                        certificateSets.add(signatures);
                    }
                }
            } else {
                String[] stringArray = resources.getStringArray(certificatesResId);
                ArrayList signatures = new ArrayList();
                for (String encodedCertificate : stringArray) {
                    signatures.add(Base64.decode(encodedCertificate, Base64.DEFAULT));
                }
                certificateSets.add(signatures);
            }
            return certificateSets;
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Sends one JSON request to a fixed API base and returns the parsed object. It refuses to run
     * on the main looper. It accepts only paths under /api/mobile/ that contain no '..', '?' or
     * '#', and it checks the origin of the built URL again. Request bodies are capped at 48 KiB
     * and responses at 64 KiB. Any failure, checked or not, propagates unwrapped through
     * sneakyThrow.
     */
    public static JSONObject callApi(String method,
                                     String path,
                                     JSONObject json,
                                     String bearerToken,
                                     String csrfToken,
                                     boolean withCookies,
                                     String diagnosticToken) throws ApiException {
        try {
            // On the main thread it reports through AppLogger.stateError and returns null if that
            // call returns, without opening a connection.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                AppLogger.stateError("Network on UI thread");
                return null;
            }
            // The path is appended to the base as-is, so these checks are what keep the request
            // under /api/mobile/. For example, '/api/mobile/../x' is rejected, and so is any query
            // or fragment.
            if (!path.startsWith("/api/mobile/") || path.contains("..") || path.contains("?") || path.contains("#")) {
                throw new IOException("Invalid API path");
            }
            URL url = new URL("https://learning-portal.example".concat(path));

            if (!isSameOrigin(url.toString(), "https://learning-portal.example")) {
                throw new IOException("Untrusted origin");
            }

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(12_000);
                // Redirects are not followed and caching is off, so a 3xx response reaches the
                // status check below as it is.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                // setRequestMethod throws ProtocolException for an unknown method name, and that
                // exception propagates like any other failure.
                connection.setRequestMethod(method);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "SchoolAppAndroid/70.2.3.214308958");
                connection.setRequestProperty("Cache-Control", "no-store");

                // The cookie header comes from the WebView cookie store for the portal origin, so
                // API calls share the web session. Set-Cookie headers in the response are written
                // back through handleSetCookies.
                if (withCookies) {
                    String cookies = CookieManager.getInstance().getCookie("https://learning-portal.example");
                    if (cookies != null) {
                        connection.setRequestProperty("Cookie", cookies);
                    }
                }
                if (bearerToken != null && !bearerToken.isEmpty()) {
                    connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
                }
                if (csrfToken != null && !csrfToken.isEmpty()) {
                    connection.setRequestProperty("X-CSRF-Token", csrfToken);
                }
                if (diagnosticToken != null && !diagnosticToken.isEmpty()) {
                    connection.setRequestProperty("X-Diagnostic-Token", diagnosticToken);
                }

                if (json != null) {
                    byte[] payload = json.toString().getBytes(StandardCharsets.UTF_8);
                    // The limit applies to UTF-8 bytes, not characters; 49152 bytes is the largest
                    // body accepted.
                    if (payload.length > 48 * 1024) {
                        throw new IOException("Request too large");
                    }
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // Fixed-length streaming sends Content-Length and writes the body without the
                    // connection buffering it.
                    connection.setFixedLengthStreamingMode(payload.length);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(payload);
                    }
                }

                int code = connection.getResponseCode();
                // Cookies are stored before the status check, so a cookie set on an error response
                // still reaches the cookie store. A timeout while storing them fails the call
                // before the status is looked at.
                if (withCookies) {
                    handleSetCookies(connection.getHeaderFields());
                }
                // Any status outside 200 to 299, including 3xx, becomes an ApiException carrying
                // the X-Request-ID header, which is null if the header is absent.
                if (code < 200 || code >= 300) {
                    String requestId = connection.getHeaderField("X-Request-ID");
                    throw new ApiException(requestId, code);
                }

                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream responseBody = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Checked before each write, so the buffer never exceeds 65536 bytes; a
                        // body of exactly 65536 bytes is accepted.
                        if (responseBody.size() + read > 64 * 1024) {
                            throw new IOException("Response too large");
                        }
                        responseBody.write(buffer, 0, read);
                    }
                    // Decoded as UTF-8. A body that is not a JSON object makes JSONObject throw,
                    // and that exception leaves through sneakyThrow.
                    return new JSONObject(responseBody.toString(StandardCharsets.UTF_8.name()));
                }
            } finally {
                // Runs on every path, including exceptions, so the connection is always released.
                connection.disconnect();
            }
        } catch (Throwable failure) {
            // Rethrows the original Throwable unchanged. Callers can therefore see IOException or
            // JSONException even though only ApiException is declared.
            throw sneakyThrow(failure);
        }
    }

    /**
     * Collects every Set-Cookie header value, matching the header name case-insensitively. The
     * null key that holds the status line is skipped because it never equals the name. The cookies
     * are handed to a SetCookieTask on the main looper, and the calling thread blocks on a latch
     * sized to the cookie count. With no cookies, it returns without posting anything.
     */
    public static void handleSetCookies(Map headerFields) throws IOException, InterruptedException {
        ArrayList cookieJar = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>) headerFields.entrySet()) {
            if ("set-cookie".equalsIgnoreCase((String) entry.getKey()) && entry.getValue() != null) {
                cookieJar.addAll((Collection) entry.getValue());
            }
        }

        if (cookieJar.isEmpty()) {
            return;
        }
        CountDownLatch latch = new CountDownLatch(cookieJar.size());
        AtomicInteger counter = new AtomicInteger(cookieJar.size());
        AtomicBoolean rejected = new AtomicBoolean(false);
        // Cookies are applied on the main thread; wait here for every callback.
        new Handler(Looper.getMainLooper()).post(new SetCookieTask(cookieJar, rejected, counter, latch));
        // After 6 seconds the request fails with IOException. This method must not run on the main
        // thread: the posted task could not run while the main thread waits, so the wait would
        // always time out.
        if (!latch.await(6L, TimeUnit.SECONDS)) {
            throw new IOException("Cookie update timeout");
        }
        // When the shared rejected flag has been set, the request fails even though every callback
        // finished in time.
        if (rejected.get()) {
            throw new IOException("Session cookie was not accepted");
        }
    }

    /**
     * Solid fill with corners sized in dp. A 1 dp stroke is added only for a non-zero strokeColor,
     * so the value 0 always means no stroke.
     */
    public static GradientDrawable createRoundedDrawable(View view, int color, int strokeColor, int cornerRadiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dpToPx(view, cornerRadiusDp));
        if (strokeColor != 0) {
            drawable.setStroke(dpToPx(view, 1), strokeColor);
        }

        return drawable;
    }

    /**
     * Null-safe equality: two nulls are equal, and null against a non-null value is not. Otherwise
     * a.equals decides.
     */
    public static boolean objectsEqual(Object a, Object b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    /**
     * Reads attrId from the platform Animation_Activity style resource as resolved through the
     * context's theme. The result is -1 when the style supplies no resource for it.
     */
    public static int getThemeResourceId(Context context, int attrId) {
        TypedArray array = context.obtainStyledAttributes(android.R.style.Animation_Activity, new int[]{attrId});
        int resId = array.getResourceId(0, -1);
        array.recycle();
        return resId;
    }

    /**
     * Attaches the saved-state handle controller stored on the view model under a fixed tag, if
     * there is one. The tag map is read while holding its own lock. After attaching, recreation is
     * scheduled at once when the lifecycle is INITIALIZED or at least STARTED; otherwise an
     * observer is added to the lifecycle instead. A controller that is already attached is left
     * alone, so repeated calls have no extra effect.
     */
    public static final void initSavedStateController(TaggedViewModel vm, SavedStateStore registry, LifecycleTracker lifecycle) {
        // getClass calls act as null checks on both arguments.
        registry.getClass();
        lifecycle.getClass();
        HashMap tagMap = vm.tagMap;
        SavedStateHandleController controller;
        if (tagMap == null) {
            controller = null;
        } else {
            synchronized (tagMap) {
                controller = (SavedStateHandleController) vm.tagMap.get("androidx.lifecycle.savedstate.vm.tag");
            }
        }
        if (controller == null) {
            return;
        }
        if (!controller.isAttached) {
            controller.attachToLifecycle(registry, lifecycle);
            LifecycleState currentState = lifecycle.state;
            if (currentState == LifecycleState.INITIALIZED || currentState.compareTo(LifecycleState.STARTED) >= 0) {
                registry.scheduleRecreation();
            } else {
                lifecycle.addObserver(new LegacySavedStateHandleController$tryToAddRecreator$1(registry, lifecycle));
            }
        }
    }

    /**
     * Only a non-null all-digit PIN of length 4 or 6 is examined; anything else returns false
     * through isDigitsOfLength. Each digit is compared with the first for repetition and with its
     * predecessor for +1 and -1 steps. 1234 counts as ascending, 4321 as descending and 1111 as
     * all the same, while 1357 is none of these and gives true. There is no wrap-around, so 8901
     * is not a run.
     */
    public static boolean isRepeatingOrSequentialPin(char[] pinDigits) {
        if (pinDigits == null || !isDigitsOfLength(pinDigits, pinDigits.length)) {
            return false;
        }

        boolean allSame = true;
        boolean ascending = true;
        boolean descending = true;
        for (int i = 1; i < pinDigits.length; i++) {
            char digit = pinDigits[i];
            allSame &= digit == pinDigits[0];
            // pinDigits[i - 1] + 1 is an int, so a '9' followed by anything compares against ':'
            // and never counts as ascending.
            ascending &= digit == pinDigits[i - 1] + 1;
            descending &= digit == pinDigits[i - 1] - 1;
        }

        // True only when the PIN is neither repeated nor a straight run.
        return !allSame && !ascending && !descending;
    }

    /**
     * The MFA verify and setup pages stay where they are on the canonical origin. Cancelling MFA
     * or logging out maps to '/login'. The raw path must equal its normalized form, so dot
     * segments never match.
     */
    public static String authRedirectUrl(String url) {
        String authRedirectUrl = "";
        if (isSameOrigin(url, "https://learning-portal.example")) {
            try {
                URI uri = new URI(url);
                String path = uri.getRawPath();
                if (path != null && path.equals(uri.normalize().getRawPath())) {
                    if (path.equals("/security/mfa/verify") || path.equals("/security/mfa/setup")) {
                        authRedirectUrl = getHttpsOrigin("https://learning-portal.example").concat(path);
                        return authRedirectUrl;
                    } else if (path.equals("/security/mfa/verify/cancel") ||
                            path.equals("/security/mfa/cancel") ||
                            path.equals("/logout")) {
                        authRedirectUrl = getHttpsOrigin("https://learning-portal.example").concat("/login");
                        return authRedirectUrl;
                    }
                }
            } catch (URISyntaxException ignored) {
            } catch (IllegalArgumentException ignored) {
            }
        }
        return authRedirectUrl;
    }

    /**
     * True for the portal origin itself, or for any origin in a comma-separated list. Each entry
     * is trimmed and compared by origin only, so path and query never affect the result.
     */
    public static boolean isJitsiUrl(String url) {
        if (!isSameOrigin(url, "https://learning-portal.example")) {
            for (String origin : "https://meet.jit.si".split(",")) {
                if (isSameOrigin(url, origin.trim())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Section names are cut to 127 characters, because Trace.beginSection rejects longer names
     * with an exception.
     */
    public static void beginTraceSection(String name) {
        if (name.length() > 127) {
            name = name.substring(0, 127);
        }
        Trace.beginSection(name);
    }

    /**
     * Allow-list for in-app navigation on the portal origin. The decoded path must be already
     * normalized and contain no backslash, '%', '//', '.' or '..' segment, and no control
     * character below a space. It then passes if it equals one of ten exact pages, or equals or
     * sits under one of thirteen prefixes. Any other origin or a parse failure gives false.
     */
    public static boolean isAllowedAppPath(String url) {
        if (isSameOrigin(url, "https://learning-portal.example")) {
            try {
                URI uri = new URI(url);
                String path = uri.getPath();
                // These checks run on the decoded path. A literal '%' here means the URL contained
                // '%25', and an encoded slash pair is caught once decoded.
                if (path != null && !path.contains("\\") && !path.contains("%") && !path.contains("//")
                        && uri.normalize().getPath().equals(path)) {
                    for (String segment : path.split("/")) {
                        if (segment.equals(".") || segment.equals("..")) {
                            return false;
                        }
                    }
                    for (int i = 0; i < path.length(); i++) {
                        if (path.charAt(i) < ' ') {
                            return false;
                        }
                    }
                    String[] exactPaths = {"/login", "/logout", "/register", "/page/privacy", "/page/consent", "/page/offer",
                            "/privacy/document", "/privacy/settings", "/privacy/state", "/privacy/choice"};
                    // The loop bound is written out to match the array length, so adding a page
                    // means updating the bound too.
                    for (int i = 0; i < 10; i++) {
                        if (path.equals(exactPaths[i])) {
                            return true;
                        }
                    }
                    String[] prefixes = {"/mobile",
                            "/app",
                            "/cabinet",
                            "/teacher",
                            "/admin",
                            "/staff",
                            "/learn",
                            "/learning-materials",
                            "/online",
                            "/security",
                            "/notifications",
                            "/static",
                            "/api"};
                    // Same fixed bound as above, here tied to the thirteen prefixes.
                    for (int i = 0; i < 13; i++) {
                        String prefix = prefixes[i];
                        // Requiring an exact match or a following '/' stops '/administrator' from
                        // matching the '/admin' prefix.
                        if (path.equals(prefix) || path.startsWith(prefix + "/")) {
                            return true;
                        }
                    }
                    return false;
                }
            } catch (URISyntaxException ignored) {
            } catch (IllegalArgumentException ignored) {
            }
        }
        return false;
    }

    /**
     * Applies a flat button style: 52 dp minimum height, 16 sp medium sans-serif text, and grey
     * text on a light grey fill when disabled. With secondary set, text is white on the primary
     * blue fill with no stroke. Otherwise text is primary blue on white with a light outline. The
     * ripple is translucent white or translucent primary, clipped by a white rounded mask with the
     * same 14 dp radius.
     */
    public static void styleButton(Button button, boolean secondary) {
        int primary = Color.rgb(23, 92, 131);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dpToPx(button, 52));
        button.setMinimumHeight(dpToPx(button, 52));
        button.setTextSize(16);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // The disabled state set is listed first; the empty state set that follows matches every
        // other state.
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{Color.rgb(100, 116, 129), secondary ? Color.WHITE : primary}));
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{-android.R.attr.state_enabled}, createRoundedDrawable(button, Color.rgb(226, 233, 238), 0, 14));
        stateDrawable.addState(new int[]{}, createRoundedDrawable(button, secondary ? primary : Color.WHITE, secondary ? 0 : Color.rgb(205, 220, 230), 14));
        ColorStateList rippleColor = ColorStateList.valueOf(secondary ? 0x30FFFFFF : 0x20175C83);
        GradientDrawable mask = createRoundedDrawable(button, Color.WHITE, 0, 14);
        button.setBackground(new RippleDrawable(rippleColor, stateDrawable, mask));
        button.setPadding(dpToPx(button, 16), dpToPx(button, 12), dpToPx(button, 16), dpToPx(button, 12));
        button.setElevation(0);
    }

    /**
     * Picks the first page to load. On the portal origin, '/leave-review' and '/announcements' map
     * to their cabinet pages. Anything else, including a parse failure, lands on '/mobile/start'.
     * If the portal base itself fails origin validation, the result is empty.
     */
    public static String getStartUrl(String url) {
        String origin = getHttpsOrigin("https://learning-portal.example");
        if (origin.isEmpty()) {
            return "";
        }
        if (isSameOrigin(url, "https://learning-portal.example")) {
            try {
                String path = new URI(url).getPath();
                // getPath is decoded, so a percent-encoded spelling of these paths also matches.
                if ("/leave-review".equals(path)) {
                    return origin.concat("/cabinet/reviews");
                } else if ("/announcements".equals(path)) {
                    return origin.concat("/cabinet/announcements");
                }
            } catch (URISyntaxException ignored) {
            }
        }
        return origin.concat("/mobile/start");
    }

    /**
     * Two path-data arrays can be interpolated only if they have the same number of segments and
     * each pair has the same command letter and parameter count. Null on either side gives false.
     * For example, 'M0,0 L1,1' and 'M5,5 L9,9' match, but 'L' against 'l' does not, because
     * letters are compared case-sensitively.
     */
    public static boolean canMorph(PathSegment[] a, PathSegment[] b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i].type != b[i].type) {
                return false;
            }
            if (a[i].params.length != b[i].params.length) {
                return false;
            }
        }
        return true;
    }

    /**
     * Wraps only on API 26 and 27. A null callback or an already wrapped one is returned as it is,
     * so wrapping never stacks.
     */
    public static ActionMode.Callback wrapActionModeCallback(ActionMode.Callback callback, TextView textView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1 &&
                !(callback instanceof ActionModeCallbackWrapper) &&
                callback != null) {
            return new ActionModeCallbackWrapper(callback, textView);
        } else {
            return callback;
        }
    }

    /**
     * Returns 0 when granted, -1 when the runtime permission is denied or no package exists for
     * this uid, and -2 when the permission's app op is not allowed.
     */
    public static int checkPermissionOp(Context context, String permission) {
        int pid = android.os.Process.myPid();
        int uid = android.os.Process.myUid();
        String packageName = context.getPackageName();
        if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
            return -1;
        }
        // A permission with no associated app op needs only the runtime grant checked above.
        String op = AppOpsManager.permissionToOp(permission);
        if (op == null) {
            return 0;
        }
        // If the context reports no package name, the first package sharing this uid is used
        // instead; finding none gives -1.
        if (packageName == null) {
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
            if (packagesForUid == null || packagesForUid.length <= 0) {
                return -1;
            }
            packageName = packagesForUid[0];
        }
        int mode;
        if (android.os.Process.myUid() == uid &&
                Objects.equals(context.getPackageName(), packageName)) {
            // From API 29 the op is checked without being noted: first for the binder calling uid,
            // then, if allowed, for this uid with the context's op package. A missing
            // AppOpsManager counts as ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AppOpsManager appOpsManager = context.getSystemService(AppOpsManager.class);
                int callingUid = Binder.getCallingUid();
                mode = appOpsManager == null ? AppOpsManager.MODE_IGNORED : appOpsManager.checkOpNoThrow(op, callingUid, packageName);
                if (mode == AppOpsManager.MODE_ALLOWED) {
                    String callingPackage = PackageNameHelper.getOpPackageName(context);
                    mode = appOpsManager != null ? appOpsManager.checkOpNoThrow(op, uid, callingPackage) : AppOpsManager.MODE_IGNORED;
                }
            } else {
                // Before API 29 a proxy op is noted for the package, and its mode decides the
                // result.
                mode = context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, packageName);
            }
        } else {
            mode = context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, packageName);
        }
        if (mode != AppOpsManager.MODE_ALLOWED) {
            return -2;
        }
        return 0;
    }

    /**
     * Returns -1 for null, blank text, more than 19 characters, any character outside ASCII
     * digits, or overflow. -1 therefore doubles as the failure value, and negative numbers cannot
     * be expressed. For example, ' 42 ' gives 42, while '+5' gives -1. '9223372036854775808' has
     * 19 digits but overflows in Long.parseLong, so it also gives -1.
     */
    public static long parseLongOrNull(String text) {
        if (text == null) {
            return -1;
        }

        String trimmedText = text.trim();
        if (trimmedText.isEmpty() || trimmedText.length() > 19) {
            return -1;
        }
        for (int i = 0; i < trimmedText.length(); i++) {
            if (trimmedText.charAt(i) < '0' ||
                    trimmedText.charAt(i) > '9') {
                return -1;
            }
        }
        try {
            return Long.parseLong(trimmedText);
        } catch (NumberFormatException ignored) {
        }
        return -1;
    }

    /**
     * Truncates or zero-pads to newLength. A negative newLength throws IllegalArgumentException.
     */
    public static float[] copyFloatArray(float[] original, int newLength) {
        if (newLength < 0) {
            throw new IllegalArgumentException();
        }
        int length = original.length;
        if (length < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        float[] result = new float[newLength];
        // Math.min copies only what fits; any extra slots keep their 0.0f default.
        System.arraycopy(original, 0, result, 0, Math.min(newLength, length));
        return result;
    }

    /**
     * Rebuilds a SavedStateBundle. With no restored state, it copies every entry of the default
     * bundle, or starts empty when there is no default. A restored bundle must hold parallel
     * 'keys' and 'values' lists of equal size, and key i is paired with value i. A malformed
     * bundle is reported through AppLogger.stateError and yields null if that call returns.
     */
    public static SavedStateBundle restoreState(Bundle restoredState, Bundle defaultState) {
        if (restoredState == null) {
            if (defaultState == null) {
                return new SavedStateBundle();
            }
            HashMap<String, Object> state = new HashMap<>();
            for (String key : defaultState.keySet()) {
                // getClass throws on a null key, so this acts as a null check.
                key.getClass();
                state.put(key, defaultState.get(key));
            }
            return new SavedStateBundle(state);
        }
        ArrayList keys = restoredState.getParcelableArrayList("keys");
        ArrayList values = restoredState.getParcelableArrayList("values");
        if (keys == null || values == null) {
            AppLogger.stateError("Invalid bundle passed as restored state");
            return null;
        } else if (keys.size() != values.size()) {
            AppLogger.stateError("Invalid bundle passed as restored state");
            return null;
        } else {
            // LinkedHashMap keeps the saved order. The default-state branch above uses a HashMap,
            // so its order is unspecified.
            LinkedHashMap state = new LinkedHashMap();
            int size = keys.size();
            for (int i = 0; i < size; i++) {
                Object key = keys.get(i);
                key.getClass();
                state.put((String) key, values.get(i));
            }
            return new SavedStateBundle(state);
        }
    }

    /**
     * Splits path data into commands, each with its command letter and parsed parameters.
     */
    public static PathSegment[] parsePathData(String pathData) {
        // Each chunk runs from one command letter up to the next. For example, 'M1,2L3-4z' becomes
        // 'M1,2', 'L3-4' and 'z'.
        ArrayList segments = new ArrayList();
        int start = 0;
        int end;
        for (end = 1; end < pathData.length(); end++) {
            // Advance to the next command letter (exponent markers do not count).
            for (; end < pathData.length(); end++) {
                char c = pathData.charAt(end);
                // (c - 'Z') * (c - 'A') <= 0 holds exactly when c lies between 'A' and 'Z'
                // inclusive, and the same trick is used for lower case.
                if (((c - 'Z') * (c - 'A') <= 0 || (c - 'z') * (c - 'a') <= 0) && c != 'e'
                        && c != 'E') {
                    break;
                }
            }
            String chunk = pathData.substring(start, end).trim();
            if (!chunk.isEmpty()) {
                float[] params;
                if (chunk.charAt(0) != 'z' && chunk.charAt(0) != 'Z') {
                    try {
                        // Sized to the chunk length, which bounds the number of values because
                        // each value needs at least one character. copyFloatArray trims it
                        // afterwards.
                        float[] values = new float[chunk.length()];
                        int length = chunk.length();
                        int count = 0;
                        // Starts at 1 to skip the command letter.
                        int tokenStart = 1;
                        while (tokenStart < length) {
                            boolean prevWasExponent = false;
                            boolean seenDot = false;
                            boolean foundSeparator = false;
                            boolean keepSeparator = false;
                            int tokenEnd;
                            // A token ends at a space or comma, which is dropped. It also ends at
                            // a '-' that is not its first character and does not follow an
                            // exponent marker, or at a second '.'; both of these are kept as the
                            // start of the next token. So 'L3-4' gives 3 and -4, 'L.5.5' gives 0.5
                            // and 0.5, and '1e-5' stays one number.
                            for (tokenEnd = tokenStart; tokenEnd < chunk.length(); tokenEnd++) {
                                char c = chunk.charAt(tokenEnd);
                                if (c == ' ') {
                                    prevWasExponent = false;
                                    foundSeparator = true;
                                } else if (c == 'E' || c == 'e') {
                                    prevWasExponent = true;
                                } else if (c == ',') {
                                    prevWasExponent = false;
                                    foundSeparator = true;
                                } else if (c == '-') {
                                    if (tokenEnd != tokenStart && !prevWasExponent) {
                                        foundSeparator = true;
                                        keepSeparator = true;
                                    }
                                    prevWasExponent = false;
                                } else if (c == '.') {
                                    if (!seenDot) {
                                        seenDot = true;
                                    } else {
                                        foundSeparator = true;
                                        keepSeparator = true;
                                    }
                                    prevWasExponent = false;
                                } else {
                                    prevWasExponent = false;
                                }
                                if (foundSeparator) {
                                    break;
                                }
                            }
                            // Consecutive separators such as ', ' produce empty tokens, which are
                            // skipped here.
                            if (tokenStart < tokenEnd) {
                                values[count] = Float.parseFloat(chunk.substring(tokenStart, tokenEnd));
                                count++;
                            }
                            if (keepSeparator) {
                                tokenStart = tokenEnd;
                            } else {
                                tokenStart = tokenEnd + 1;
                            }
                        }
                        params = copyFloatArray(values, count);
                    } catch (NumberFormatException e) {
                        throw new RuntimeException("error in parsing \"" + chunk + "\"", e);
                    }
                } else {
                    // Close-path commands take no parameters, so their chunk is not scanned.
                    params = new float[0];
                }
                segments.add(new PathSegment(chunk.charAt(0), params));
            }
            start = end;
        }
        // The loop's last increment leaves end one past start when the final chunk is a single
        // letter, such as a trailing 'z'. The loop exits before handling it, so it is added here.
        if (end - start == 1 && start < pathData.length()) {
            segments.add(new PathSegment(pathData.charAt(start), new float[0]));
        }
        return (PathSegment[]) segments.toArray(new PathSegment[0]);
    }

    /**
     * Builds a new array and copies each segment through PathSegment's copy constructor.
     */
    public static PathSegment[] deepCopyPathData(PathSegment[] originalPathSegments) {
        PathSegment[] pathSegmentArray = new PathSegment[originalPathSegments.length];
        for (int i = 0; i < originalPathSegments.length; i++) {
            pathSegmentArray[i] = new PathSegment(originalPathSegments[i]);
        }
        return pathSegmentArray;
    }

    /**
     * PBKDF2 with HMAC-SHA256 producing a single 32-byte block; all intermediate buffers are wiped.
     */
    public static byte[] pbkdf2HmacSha256(char[] pin, byte[] salt) throws GeneralSecurityException {
        // An empty PIN or salt is refused before any buffer is allocated.
        if (pin == null || pin.length == 0 || salt == null || salt.length == 0) {
            throw new GeneralSecurityException("Invalid PBKDF2 parameters");
        }
        byte[] pinBytes = new byte[pin.length];
        int length = salt.length;
        // Holds the salt followed by a 4-byte big-endian block index. Only block 1 is computed,
        // because one HMAC-SHA256 output already fills the 32-byte key.
        byte[] saltBlock = new byte[length + 4];
        byte[] previous = new byte[32];
        byte[] current = new byte[32];
        byte[] result = new byte[32];
        try {
            for (int i = 0; i < pin.length; i++) {
                char c = pin[i];
                // Only ASCII is accepted, so each byte equals its char and the key bytes do not
                // depend on any charset.
                if (c > 127) {
                    throw new GeneralSecurityException("Expected ASCII PIN");
                }
                pinBytes[i] = (byte) c;
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(pinBytes, "HmacSHA256"));
            System.arraycopy(salt, 0, saltBlock, 0, salt.length);
            // Setting the last byte to 1 makes the index 00 00 00 01, the first and only block.
            saltBlock[length + 3] = 1;
            mac.update(saltBlock);
            mac.doFinal(previous, 0);
            System.arraycopy(previous, 0, result, 0, 32);
            // 600000 iterations in total. The first HMAC output was computed above; this loop adds
            // outputs 2 through 600000 and XORs each one into result.
            for (int iteration = 1; iteration < 600000; iteration++) {
                mac.update(previous);
                mac.doFinal(current, 0);
                for (int i = 0; i < 32; i++) {
                    result[i] = (byte) (result[i] ^ current[i]);
                }
                // Swapping makes the newest output the next HMAC input without allocating a new
                // buffer.
                byte[] swap = current;
                current = previous;
                previous = swap;
            }
        } catch (Throwable e) {
            // Every buffer, including the partial result, is wiped before the failure is rethrown.
            Arrays.fill(pinBytes, (byte) 0);
            Arrays.fill(saltBlock, (byte) 0);
            Arrays.fill(previous, (byte) 0);
            Arrays.fill(current, (byte) 0);
            Arrays.fill(result, (byte) 0);
            throw e;
        }
        // On success every buffer except the returned key is wiped; the caller owns result.
        Arrays.fill(pinBytes, (byte) 0);
        Arrays.fill(saltBlock, (byte) 0);
        Arrays.fill(previous, (byte) 0);
        Arrays.fill(current, (byte) 0);
        return result;
    }

    /**
     * Before API 28 it records, in a tag on the given view, which view captured each key so that
     * the release can be matched up. The same event object arriving twice returns false the second
     * time. On ACTION_UP the key's captured entry is removed. A key with no captured view returns
     * false; a captured key returns true.
     */
    public static boolean preDispatchUnhandledKey(View view, KeyEvent keyEvent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return false;
        }
        Reference weakReference = null;
        // The state lives in a tag on the view passed in and is created empty on first use.
        UnhandledKeyEventTag unhandledKeyEventTag = (UnhandledKeyEventTag) view.getTag(R.id.tag_unhandled_key_event_manager);
        if (unhandledKeyEventTag == null) {
            unhandledKeyEventTag = new UnhandledKeyEventTag();
            unhandledKeyEventTag.viewsContainingListeners = null;
            unhandledKeyEventTag.capturedKeys = null;
            unhandledKeyEventTag.lastDispatchedEvent = null;
            view.setTag(R.id.tag_unhandled_key_event_manager, unhandledKeyEventTag);
        }
        Reference lastEvent = unhandledKeyEventTag.lastDispatchedEvent;
        // The same event object as last time has already been processed, so it is reported as
        // unhandled and the captured keys are left untouched.
        if (lastEvent != null && lastEvent.get() == keyEvent) {
            return false;
        }
        // Held weakly, so the tag does not keep the event alive.
        unhandledKeyEventTag.lastDispatchedEvent = new WeakReference<>(keyEvent);
        if (unhandledKeyEventTag.capturedKeys == null) {
            unhandledKeyEventTag.capturedKeys = new SparseArray<>();
        }
        SparseArray capturedKeys = unhandledKeyEventTag.capturedKeys;
        // Releasing a key removes its captured entry.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            int indexOfKey = capturedKeys.indexOfKey(keyEvent.getKeyCode());
            if (indexOfKey >= 0) {
                weakReference = (WeakReference) capturedKeys.valueAt(indexOfKey);
                capturedKeys.removeAt(indexOfKey);
            }
        }
        if (weakReference == null) {
            // Covers events other than ACTION_UP, and releases with no entry: the key is looked up
            // without being removed.
            weakReference = (WeakReference) capturedKeys.get(keyEvent.getKeyCode());
        }
        if (weakReference == null) {
            return false;
        }
        View capturedView = (View) weakReference.get();
        if (capturedView != null && capturedView.isAttachedToWindow()) {
            ArrayList listeners = (ArrayList) capturedView.getTag(R.id.tag_unhandled_key_listeners);
            if (listeners != null) {
                int last = listeners.size() - 1;
                if (last >= 0) {
                    listeners.get(last).getClass();
                    throw new ClassCastException();
                }
            }
        }
        return true;
    }

    /**
     * Routes a key event through the window callback chain. On API 28 and later, or when the
     * callback is neither an activity nor a dialog, it ends in superDispatchKeyEvent; on older
     * levels the view's unhandled-key listeners get a turn first. For an activity the order is
     * user interaction, the action bar's menu-key hook, the window, unhandled-key listeners on the
     * decor view, and then KeyEvent.dispatch to the activity. A dialog follows the same chain,
     * starting with its private OnKeyListener read by reflection.
     */
    public static boolean dispatchKeyEvent(KeyEventCallback keyEventCallback, View view, Window.Callback callback, KeyEvent keyEvent) {
        if (keyEventCallback == null) {
            return false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return keyEventCallback.superDispatchKeyEvent(keyEvent);
        } else if (callback instanceof Activity) {
            Activity activity = (Activity) callback;
            activity.onUserInteraction();
            Window window = activity.getWindow();
            // Only windows with an action bar get the menu-key hook; a true result from
            // onMenuKeyEvent consumes the event.
            if (window.hasFeature(Window.FEATURE_ACTION_BAR)) {
                ActionBar actionBar = activity.getActionBar();
                boolean handled = false;
                // The action bar's onMenuKeyEvent is looked up once,
                // and a missing method is never retried.
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU && actionBar != null) {
                    if (!menuKeyMethodChecked) {
                        try {
                            onMenuKeyEventMethod = actionBar.getClass().getMethod("onMenuKeyEvent", KeyEvent.class);
                        } catch (NoSuchMethodException ignored) {
                        }
                        menuKeyMethodChecked = true;
                    }
                    if (onMenuKeyEventMethod != null) {
                        try {
                            Object result = onMenuKeyEventMethod.invoke(actionBar, keyEvent);
                            // A null result leaves handled false, so the event carries on to the
                            // window.
                            if (result != null) {
                                handled = (Boolean) result;
                            }
                        } catch (InvocationTargetException | IllegalAccessException ignored) {
                        }
                    }
                    if (handled) {
                        return true;
                    }
                }
            }
            // The window gets the event first. Only if nothing there handles it do the decor
            // view's unhandled-key listeners run, and finally the activity itself through
            // KeyEvent.dispatch.
            if (!window.superDispatchKeyEvent(keyEvent)) {
                View decorView = window.getDecorView();
                if (!ViewSupport.dispatchUnhandledKeyEvent(decorView, keyEvent)) {
                    return keyEvent.dispatch(activity, decorView != null ? decorView.getKeyDispatcherState() : null, activity);
                }
            }
            return true;
        } else if (callback instanceof Dialog) {
            Dialog dialog = (Dialog) callback;
            DialogInterface.OnKeyListener onKeyListener;
            // The listener field is looked up once. If it is missing, the listener step is skipped
            // for every later event.
            if (!dialogKeyListenerChecked) {
                try {
                    dialogKeyListenerField = Dialog.class.getDeclaredField("mOnKeyListener");
                    dialogKeyListenerField.setAccessible(true);
                } catch (NoSuchFieldException ignored) {
                }
                dialogKeyListenerChecked = true;
            }
            if (dialogKeyListenerField != null) {
                try {
                    onKeyListener = (DialogInterface.OnKeyListener) dialogKeyListenerField.get(dialog);
                } catch (IllegalAccessException ignored) {
                    onKeyListener = null;
                }
            } else {
                onKeyListener = null;
            }
            // A listener that returns true consumes the event, and the window never sees it.
            if (onKeyListener == null || !onKeyListener.onKey(dialog, keyEvent.getKeyCode(), keyEvent)) {
                Window window = dialog.getWindow();
                if (!window.superDispatchKeyEvent(keyEvent)) {
                    View decorView = window.getDecorView();
                    if (!ViewSupport.dispatchUnhandledKeyEvent(decorView, keyEvent)) {
                        return keyEvent.dispatch(dialog, decorView != null ? decorView.getKeyDispatcherState() : null, dialog);
                    }
                }
            }
            return true;
        } else if (view == null || !ViewSupport.dispatchUnhandledKeyEvent(view, keyEvent)) {
            return keyEventCallback.superDispatchKeyEvent(keyEvent);
        } else {
            return true;
        }
    }

    /**
     * Compares normalized origins, so letter case and an explicit :443 do not matter. An http URL,
     * or any value getHttpsOrigin rejects, never matches, not even itself.
     */
    public static boolean isSameOrigin(String url, String otherUrl) {
        String origin = getHttpsOrigin(url);
        String otherOrigin = getHttpsOrigin(otherUrl);
        if (origin.isEmpty() || !origin.equals(otherOrigin)) {
            return false;
        }
        return true;
    }

    /**
     * Sets the top padding so the first baseline sits height pixels below the top edge. Before API
     * 28 it uses the font's top metric, or ascent when font padding is excluded. Both are
     * negative, so padding is height + top: height 40 with ascent -28 gives 12. A height no larger
     * than the metric's magnitude leaves the padding unchanged.
     */
    public static void setFirstBaselineToTopHeight(TextView textView, int height) {
        if (height < 0) {
            throw new IllegalArgumentException();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TextViewApi28.setFirstBaselineToTopHeight(textView, height);
            return;
        }
        Paint.FontMetricsInt fontMetricsInt = textView.getPaint().getFontMetricsInt();
        int top = fontMetricsInt.top;
        if (!textView.getIncludeFontPadding()) {
            top = fontMetricsInt.ascent;
        }
        if (height > Math.abs(top)) {
            textView.setPadding(textView.getPaddingLeft(), height + top, textView.getPaddingRight(), textView.getPaddingBottom());
        }
    }

    public static final BackEventInfo toBackEventInfo(BackEvent backEvent) {
        // The frame time (BackEvent.getFrameTimeMillis, API 36) is not in the API 35 jar, so 0 is reported.
        return new BackEventInfo(backEvent.getSwipeEdge(), backEvent.getProgress(), backEvent.getTouchX(), backEvent.getTouchY(), 0L);
    }

    /**
     * Bottom counterpart of the method above, used on every API level. bottom and descent are
     * positive, so the bottom padding is height - bottom: height 20 with descent 7 gives 13. A
     * height no larger than that metric leaves the padding unchanged.
     */
    public static void setLastBaselineToBottomHeight(TextView textView, int height) {
        if (height < 0) {
            throw new IllegalArgumentException();
        }
        Paint.FontMetricsInt fontMetricsInt = textView.getPaint().getFontMetricsInt();
        int bottom = fontMetricsInt.bottom;
        if (!textView.getIncludeFontPadding()) {
            bottom = fontMetricsInt.descent;
        }
        if (height > Math.abs(bottom)) {
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), height - bottom);
        }
    }

    /**
     * From API 26 the platform tooltip is used. Earlier, a pending tooltip for this view is
     * cancelled first. Null or empty text also hides an active tooltip on this view and removes
     * the long-click and hover handling. Any other text creates a new TooltipHelper, which is not
     * stored here.
     */
    public static void setTooltipText(View view, CharSequence tooltipText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setTooltipText(tooltipText);
            return;
        }
        TooltipHelper tooltipHelper = TooltipHelper.pendingHandler;
        if (tooltipHelper != null && tooltipHelper.anchor == view) {
            TooltipHelper.setPendingHandler(null);
        }
        if (TextUtils.isEmpty(tooltipText)) {
            TooltipHelper activeHelper = TooltipHelper.activeHandler;
            if (activeHelper != null && activeHelper.anchor == view) {
                activeHelper.hide();
            }
            view.setOnLongClickListener(null);
            view.setLongClickable(false);
            view.setOnHoverListener(null);
            return;
        }
        new TooltipHelper(view, tooltipText);
    }

    /**
     * Call with the parser on a START_TAG. It counts nested starts and ends and returns positioned
     * on the matching END_TAG, leaving the caller's next call to move past it.
     */
    public static void skipSubTree(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int next = parser.next();
            if (next == XmlPullParser.START_TAG) {
                depth++;
            } else if (next == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    /**
     * Formats length elements starting at offset as '[a, b]'. A reference to the collection itself
     * is written as '(this Collection)', so a self-containing collection does not recurse forever.
     * The capacity assumes about three characters per element plus the brackets.
     */
    public static final String collectionToString(Object[] array, int offset, int length, ArrayCollection thisCollection) {
        StringBuilder builder = new StringBuilder((length * 3) + 2);
        builder.append("[");
        int i = 0;
        while (i < length) {
            if (i > 0) {
                builder.append(", ");
            }
            Object elem = array[offset + i];
            if (elem == thisCollection) {
                builder.append("(this Collection)");
            } else {
                builder.append(elem);
            }
            i++;
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Temporary-password actions map to that user's edit page. Generate-user, link-user and
     * archive actions map to the student page. For example, '/admin/users/5/temporary-password'
     * becomes the origin plus '/admin/users/5/edit'. Any other path gives the empty string.
     */
    public static String adminUserRedirectUrl(String url) {
        String adminUserRedirectUrl = "";
        if (isSameOrigin(url, "https://learning-portal.example")) {
            try {
                String path = new URI(url).getRawPath();
                if (path != null) {
                    if (path.matches("/admin/users/[0-9]+/temporary-password")) {
                        adminUserRedirectUrl = getHttpsOrigin("https://learning-portal.example") + path.replaceFirst("/temporary-password$", "/edit");
                        return adminUserRedirectUrl;
                    } else if (path.matches("/admin/students/[0-9]+/(?:generate-user|link-user|archive)")) {
                        adminUserRedirectUrl = getHttpsOrigin("https://learning-portal.example")
                                + path.replaceFirst("/(?:generate-user|link-user|archive)$", "");
                        return adminUserRedirectUrl;
                    }
                }
            } catch (URISyntaxException ignored) {
            } catch (IllegalArgumentException ignored) {
            }
        }
        return adminUserRedirectUrl;
    }

    /**
     * '/leave-review' goes to the cabinet review list. The cabinet list and the admin claims list
     * stay where they are. The review campaign action goes to discounts. A claim page, or its
     * check or decision action, goes to the claim page, so '/admin/review-claims/9/decision'
     * becomes the origin plus '/admin/review-claims/9'.
     */
    public static String reviewRedirectUrl(String url) {
        String reviewRedirectUrl = "";
        if (isSameOrigin(url, "https://learning-portal.example")) {
            try {
                String path = new URI(url).getRawPath();
                if (path != null) {
                    if (path.equals("/leave-review")) {
                        reviewRedirectUrl = getHttpsOrigin("https://learning-portal.example")
                                .concat("/cabinet/reviews");
                        return reviewRedirectUrl;
                    } else if (path.equals("/cabinet/reviews") || path.equals("/admin/review-claims")) {
                        reviewRedirectUrl = getHttpsOrigin("https://learning-portal.example")
                                .concat(path);
                        return reviewRedirectUrl;
                    } else if (path.equals("/admin/discounts/review-campaign")) {
                        reviewRedirectUrl = getHttpsOrigin("https://learning-portal.example")
                                .concat("/admin/discounts");
                        return reviewRedirectUrl;
                    } else if (path.matches("/admin/review-claims/[0-9]+(?:/(?:check|decision))?")) {
                        reviewRedirectUrl = getHttpsOrigin("https://learning-portal.example") + path.replaceFirst("/(?:check|decision)$", "");
                        return reviewRedirectUrl;
                    }
                }
            } catch (URISyntaxException ignored) {
            } catch (IllegalArgumentException ignored) {
            }
        }
        return reviewRedirectUrl;
    }

    /**
     * The base version only throws, so callers on this path need an instance that overrides it.
     */
    public Typeface createFromFontInfoWithFallback(Context context, List fonts, int style) {
        throw new IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+");
    }

    /**
     * Copies the font resource to a temporary file, loads a Typeface from it, and deletes the file
     * in finally on every path. The result is null when no temporary file is available, the copy
     * fails, or Typeface creation throws a RuntimeException.
     */
    public Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path, int style) {
        File file = TypefaceFiles.getTempFile(context);
        if (file == null) {
            return null;
        }
        try {
            if (!TypefaceFiles.copyToFile(file, resources, id)) {
                return null;
            }
            return Typeface.createFromFile(file.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            file.delete();
        }
    }

    public abstract View getViewById(int id);

    public abstract boolean isFontSupported();

    public Typeface createFromFontFamilyFilesResourceEntry(Context context, FontFileFamily family, Resources resources, int style) { return null; }

    public Typeface createFromFontInfo(Context context, FontInfo[] fonts, int style) { return null; }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast to T is not checked at run time, so the original Throwable
        // is thrown as it is. The RuntimeException return type only lets callers write 'throw
        // sneakyThrow(e)'.
        throw (T) thrown;
    }

}
