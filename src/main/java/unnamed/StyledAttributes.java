package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.hardware.biometrics.BiometricManager;
import android.os.Build;
import android.util.AttributeSet;

/**
 * On an activity: its view-model provider. On AppComponents: the biometric manager. From
 * obtain: a typed array of attributes.
 */
public final class StyledAttributes {
    public final Object owner;
    public Object typedArray;

    public StyledAttributes(Object owner) {
        this.owner = owner;
    }

    public static StyledAttributes obtain(Context context, AttributeSet set, int[] attrs, int defStyleAttr) {
        StyledAttributes a = new StyledAttributes(context);
        a.typedArray = context.obtainStyledAttributes(set, attrs, defStyleAttr, 0);
        return a;
    }

    public final Drawable getDrawable(int index) {
        return ((TypedArray) typedArray).getDrawable(index);
    }

    public final ColorStateList getColorStateList(int index) {
        return ((TypedArray) typedArray).getColorStateList(index);
    }

    public final void recycle() {
        ((TypedArray) typedArray).recycle();
    }

    public final Object get(Class type) {
        return new ModelProvider(((BaseActivity) owner).getViewModels(), null).get(type);
    }

    /**
     * The platform's answer: 0 success, 1 hardware unavailable, 11 none enrolled, 12 no hardware,
     * 15 security update required. Before API 30 the platform cannot check strong biometrics
     * alone, which counts as 12.
     */
    public final int canAuthenticate(int authenticators) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
        Context context = (Context) ((AppComponents) owner).host;
        return context.getSystemService(BiometricManager.class).canAuthenticate(authenticators);
    }
}
