/*
 * Process-wide singleton that passes drawable loading to a TintResourceManager and applies a
 * TintInfo's tint to drawables. The first getInstance or ensureInstance call creates the instance,
 * links it to the shared TintResourceManager and installs DrawableTintHooks on that manager. Both
 * calls are synchronized on the class, so this setup runs once.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

public final class ResourceManager {
    public static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;
    public static ResourceManager instance;
    public TintResourceManager delegate;

    public static synchronized ResourceManager getInstance() {
        if (instance == null) {
            ensureInstance();
        }
        return instance;
    }

    public static synchronized void ensureInstance() {
        if (instance == null) {
            instance = new ResourceManager();
            TintResourceManager manager = TintResourceManager.getInstance();
            instance.delegate = manager;
            manager.setHooks(new DrawableTintHooks());
        }
    }

    public synchronized Drawable getDrawable(Context context, int resId) {
        return this.delegate.getDrawable(context, resId);
    }

    /**
     * Tints with a color filter chosen for the given state. When neither a tint list nor a tint
     * mode is set, any existing filter is cleared.
     */
    public static void applyDrawableTint(Drawable drawable, TintInfo tintInfo, int[] state) {
        // If mutate returns another object, tinting would reach a copy the caller does not hold,
        // so the method returns without tinting.
        if (TintModeUtils.canSafelyMutate(drawable) && drawable.mutate() != drawable) {
            Log.d("ResourceManagerInternal", "Mutated drawable is not the same instance as the input.");
            return;
        }
        if (tintInfo.hasTintList || tintInfo.hasTintMode) {
            PorterDuffColorFilter filter = null;
            ColorStateList colorStateList = tintInfo.hasTintList ? tintInfo.tintList : null;
            // A mode without a list gives a null filter, which removes any earlier filter. A list
            // without a mode uses SRC_IN. A state that matches no entry uses color 0.
            PorterDuff.Mode mode = DEFAULT_TINT_MODE;
            if (tintInfo.hasTintMode) {
                mode = tintInfo.tintMode;
            }
            if (colorStateList != null && mode != null) {
                filter = TintResourceManager.createColorFilter(colorStateList.getColorForState(state, 0), mode);
            }
            drawable.setColorFilter(filter);
        } else {
            drawable.clearColorFilter();
        }
        // On API 23 and below the drawable is invalidated explicitly so that it redraws with the
        // new filter.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            drawable.invalidateSelf();
        }
    }
}
