package unnamed;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.ActionMode;
import android.view.Menu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AbsSeekBar;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calrafen.app.MainActivity;

public class CredentialStore implements BiometricCallback {
    public static final int[] indeterminateAndProgressAttrs = {android.R.attr.indeterminateDrawable, android.R.attr.progressDrawable};
    public final int kind;

    public Object holder;
    public Object payload;

    // ─── Android ───
    public CredentialStore(View view, int kind) {
        this.kind = kind;
        this.holder = view;
    }

    public Drawable toRoundedDrawable(Drawable drawable, boolean fromRight) {
        if (drawable instanceof LayerDrawable) {
            LayerDrawable original = (LayerDrawable) drawable;
            Drawable[] children = new Drawable[original.getNumberOfLayers()];
            for (int i = 0; i < children.length; i++) {
                int resId = original.getId(i);
                boolean isProgress = resId == android.R.id.progress
                        || resId == android.R.id.secondaryProgress;
                children[i] = this.toRoundedDrawable(original.getDrawable(i), isProgress);
            }
            LayerDrawable result = new LayerDrawable(children);
            for (int i = 0; i < children.length; i++) {
                result.setId(i, original.getId(i));
            }
            return result;
        } else if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (this.payload == null) {
                this.payload = bitmap;
            }
            float[] radii = new float[8];
            for (int i = 0; i < 8; i++) {
                radii[i] = 5f;
            }
            RoundRectShape shape = new RoundRectShape(radii, null, null);
            ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
            shapeDrawable.getPaint().setShader(shader);
            shapeDrawable.getPaint().setColorFilter(bitmapDrawable.getPaint().getColorFilter());
            if (!fromRight) {
                return shapeDrawable;
            }
            return new ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        } else {
            return drawable;
        }
    }

    public void loadFromAttributes(AttributeSet set, int defStyle) {
        if (this.kind == 0) {
            AbsSeekBar seekBar = (AbsSeekBar) this.holder;
            StyledAttributes tintApplication = StyledAttributes.obtain(seekBar.getContext(), set, indeterminateAndProgressAttrs, defStyle);
            Drawable indeterminateDrawable = tintApplication.getDrawable(0);
            if (indeterminateDrawable != null) {
                if (indeterminateDrawable instanceof AnimationDrawable) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) indeterminateDrawable;
                    int frameCount = animationDrawable.getNumberOfFrames();
                    AnimationDrawable roundedAnimation = new AnimationDrawable();
                    roundedAnimation.setOneShot(animationDrawable.isOneShot());
                    for (int i = 0; i < frameCount; ++i) {
                        Drawable roundedFrame = this.toRoundedDrawable(animationDrawable.getFrame(i), true);
                        roundedFrame.setLevel(10000);
                        roundedAnimation.addFrame(roundedFrame, animationDrawable.getDuration(i));
                    }
                    roundedAnimation.setLevel(10000);
                    indeterminateDrawable = roundedAnimation;
                }
                seekBar.setIndeterminateDrawable(indeterminateDrawable);
            }
            Drawable progressDrawable = tintApplication.getDrawable(1);
            if (progressDrawable != null) {
                seekBar.setProgressDrawable(this.toRoundedDrawable(progressDrawable, false));
            }
            tintApplication.recycle();
        } else {
            ImageView iv = (ImageView) this.holder;
            StyledAttributes tintApplication =
                StyledAttributes.obtain(iv.getContext(), set, AttrIds.imageView, defStyle);
            android.content.res.TypedArray ta = (android.content.res.TypedArray) tintApplication.typedArray;
            ViewSupport.saveAttributeData(iv, iv.getContext(), AttrIds.imageView, set,
                (android.content.res.TypedArray) tintApplication.typedArray, defStyle);
            try {
                Drawable d = iv.getDrawable();
                if (d == null) {
                    int id = ta.getResourceId(1, -1);
                    if (id != -1) {
                        d = ResourceManager.getInstance().getDrawable(iv.getContext(), id);
                        if (d != null) {
                            iv.setImageDrawable(d);
                        }
                    }
                }
                if (d != null) {
                    int tintState = TintModeUtils.state;
                }
                if (ta.hasValue(2)) {
                    iv.setImageTintList(tintApplication.getColorStateList(2));
                }
                if (ta.hasValue(3)) {
                    iv.setImageTintMode(TintModeUtils.parseMode(ta.getInt(3, -1), null));
                }
            } finally {
                tintApplication.recycle();
            }
        }
    }

    public void applyImageTint() {
        ImageView iv = (ImageView) this.holder;
        Drawable d = iv.getDrawable();
        if (d != null) {
            int tintState = TintModeUtils.state;
        }
        if (d != null && this.payload != null) {
            TintInfo info = (TintInfo) this.payload;
            ResourceManager.applyDrawableTint(d, info, iv.getDrawableState());
        }
    }

    // ─── Auth ───
    public boolean isPinSet() {
        return ((SharedPreferences) this.holder).contains("pin_blob");
    }

    public int getPinLength() {
        int len = ((SharedPreferences) this.holder).getInt("pin_length", 6);
        if (len != 4 && len != 6) {
            len = 6;
        }
        return len;
    }

    public boolean hasBiometricCredential() {
        SharedPreferences p = (SharedPreferences) this.holder;
        return isPinSet() && p.contains("bio_data") && p.contains("bio_iv");
    }

    public synchronized Cipher createBiometricCipher(boolean encrypt) throws IOException, GeneralSecurityException, CredentialInvalidatedException {
        if (!isPinSet()) {
            throw new CredentialInvalidatedException();
        } else if (encrypt) {
            clearBiometricCredential();// перед переприсвоением bio-ключа
            SecretKey key = getOrCreateKey("ll.device.bio.v66", true, true);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher;
        } else {
            byte[] iv = Base64.decode(((SharedPreferences) this.holder).getString("bio_iv", ""), 2);
            return createDecryptCipher(getOrCreateKey("ll.device.bio.v66", true, false), iv);
        }
    }

    public synchronized String unlockWithPin(char[] pin) throws RetryLimitException, CredentialInvalidatedException {
        try {
            try {
                SharedPreferences prefs = (SharedPreferences) this.holder;
                int failedAttempts = prefs.getInt("failures", 0);
                long retryAt = prefs.getLong("retry_at", 0L) - System.currentTimeMillis();
                if (retryAt > 0) {
                    throw new RetryLimitException(10 - failedAttempts, Math.min(300L, (retryAt + 999L) / 1000L));
                } else if (!isPinSet()) {
                    throw new CredentialInvalidatedException();
                } else {
                    JSONObject envelope;
                    try {
                        Cipher outer = createDecryptCipher(
                            getOrCreateKey("ll.device.wrap.v66", false, false),
                            Base64.decode(prefs.getString("pin_iv", ""), 2));
                        byte[] ciphertext = Base64.decode(prefs.getString("pin_blob", ""), 2);
                        outer.updateAAD(((byte[]) this.payload));
                        byte[] outerPlain = outer.doFinal(ciphertext);
                        envelope = new JSONObject(new String(outerPlain, StandardCharsets.UTF_8));
                        Arrays.fill(outerPlain, (byte) 0);
                    } catch (Exception e) {
                        clearCredentials();
                        throw new CredentialInvalidatedException();
                    }
                    byte[] plain;
                    try {
                        Cipher inner = createDecryptCipher(
                            deriveKey(pin, Base64.decode(envelope.getString("salt"), 2)),
                            Base64.decode(envelope.getString("iv"), 2));
                        byte[] innerCiphertext = Base64.decode(envelope.getString("data"), 2);
                        inner.updateAAD(((byte[]) this.payload));
                        plain = inner.doFinal(innerCiphertext);
                    } catch (AEADBadTagException e) {
                        int newCount = failedAttempts + 1;
                        long delayMs = 0;
                        // задержка растёт вдвое, начиная с третьей неудачной попытки
                        if (newCount >= 3) {
                            delayMs = Math.min(300000L, 15000L << Math.min(5, failedAttempts - 2));
                        }
                        if (newCount >= 10) {
                            clearCredentials();
                        } else {
                            if (!prefs.edit()
                                .putInt("failures", newCount)
                                .putLong("retry_at", System.currentTimeMillis() + delayMs)
                                .commit()) {
                                clearCredentials();
                                throw new CredentialInvalidatedException();
                            }
                        }
                        throw new RetryLimitException(Math.max(0, 10 - newCount), delayMs / 1000L);
                    }
                    try {
                        String deviceAccess = new String(plain, StandardCharsets.UTF_8);
                        if (!deviceAccess.matches("[a-f0-9]{32}\\.[A-Za-z0-9_-]{43}")) {
                            clearCredentials();
                            throw new CredentialInvalidatedException();
                        }
                        prefs.edit().putInt("failures", 0).putLong("retry_at", 0L).commit();
                        return deviceAccess;
                    } finally {
                        Arrays.fill(plain, (byte) 0);
                    }
                }
            } finally {
                Arrays.fill(pin, '\u0000');
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public synchronized void enrollPin(String deviceAccess, char[] pin) throws IOException, GeneralSecurityException, JSONException {
        if (!FontCompatHelper.isRepeatingOrSequentialPin(pin) || deviceAccess == null || !deviceAccess.matches("[a-f0-9]{32}\\.[A-Za-z0-9_-]{43}")) {
            if (pin != null) {
                Arrays.fill(pin, '\u0000');
            }

            throw new GeneralSecurityException("Invalid credential format");
        } else {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            byte[] deviceAccessBytes = deviceAccess.getBytes(StandardCharsets.UTF_8);

            try {
                SecretKey wrappingKey = deriveKey(pin, salt);
                Cipher wrap = Cipher.getInstance("AES/GCM/NoPadding");
                wrap.init(Cipher.ENCRYPT_MODE, wrappingKey);

                JSONObject envelope = new JSONObject()
                        .put("salt", Base64.encodeToString(salt, 2))
                        .put("iv", Base64.encodeToString(wrap.getIV(), 2));

                wrap.updateAAD(((byte[]) this.payload));

                envelope.put("data", Base64.encodeToString(wrap.doFinal(deviceAccessBytes), 2));

                SecretKey deviceKey = getOrCreateKey("ll.device.wrap.v66", false, true);
                Cipher store = Cipher.getInstance("AES/GCM/NoPadding");
                store.init(Cipher.ENCRYPT_MODE, deviceKey);

                byte[] envelopeBytes = envelope.toString().getBytes(StandardCharsets.UTF_8);
                store.updateAAD(((byte[]) this.payload));

                byte[] blob = store.doFinal(envelopeBytes);

                if (((SharedPreferences) this.holder).edit()
                        .putString("pin_blob", Base64.encodeToString(blob, 2))
                        .putString("pin_iv", Base64.encodeToString(store.getIV(), 2))
                        .putString("device_id", deviceAccess.substring(0, 32))
                        .putInt("pin_length", pin.length)
                        .putInt("failures", 0)
                        .putLong("retry_at", 0L)
                        .remove("bio_data").remove("bio_iv")
                        .commit()) {
                    deleteKeystoreKey("ll.device.bio.v66");
                    return;
                }

                throw new GeneralSecurityException("Cannot persist device credential");
            } finally {
                Arrays.fill(deviceAccessBytes, (byte) 0);
                Arrays.fill(pin, '\u0000');
            }
        }
    }

    public synchronized void saveBiometricCredential(Cipher cipher, String deviceAccess) throws GeneralSecurityException, CredentialInvalidatedException {
        if (isPinSet() && deviceAccess != null) {
            String prefix = ((SharedPreferences) this.holder).getString("device_id", "") + ".";
            if (!deviceAccess.startsWith(prefix)) {
                throw new CredentialInvalidatedException();
            } else {
                byte[] accessBytes = deviceAccess.getBytes(StandardCharsets.UTF_8);
                try {
                    cipher.updateAAD(((byte[]) this.payload));
                    byte[] blob = cipher.doFinal(accessBytes);
                    if (!((SharedPreferences) this.holder).edit()
                        .putString("bio_data", Base64.encodeToString(blob, 2))
                        .putString("bio_iv", Base64.encodeToString(cipher.getIV(), 2))
                        .commit()) {
                        throw new GeneralSecurityException("Cannot persist biometric credential");
                    }
                } finally {
                    Arrays.fill(accessBytes, (byte) 0);
                }
            }
        } else {
            throw new CredentialInvalidatedException();
        }
    }

    public synchronized String unwrapBiometricId(Cipher cipher) {
        try {
            byte[] accessBytes = Base64.decode(((SharedPreferences) this.holder).getString("bio_data", ""), 2);

            cipher.updateAAD(((byte[]) this.payload));

            byte[] plain = cipher.doFinal(accessBytes);

            try {
                String deviceAccess = new String(plain, StandardCharsets.UTF_8);
                if (deviceAccess.matches("[a-f0-9]{32}\\.[A-Za-z0-9_-]{43}")) {
                    return deviceAccess;
                } else {
                    throw new CredentialInvalidatedException();
                }
            } finally {
                Arrays.fill(plain, (byte) 0);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public synchronized void clearBiometricCredential() {
        ((SharedPreferences) this.holder).edit().remove("bio_data").remove("bio_iv").commit();
        deleteKeystoreKey("ll.device.bio.v66");// удаляем и bio-ключ из Keystore
    }

    public synchronized void clearCredentials() {
        ((SharedPreferences) this.holder).edit().clear().commit();
        deleteKeystoreKey("ll.device.bio.v66");
        deleteKeystoreKey("ll.device.wrap.v66");
    }

    // ─── FragmentManager ───
    public CredentialStore(FragmentActivityHost fm) {
        this.kind = 9;
        this.holder = fm;
        this.payload = new CopyOnWriteArrayList();
    }

    public void dispatchPreCreate(AppFragment parent, boolean showNow) {
        if (((FragmentActivityHost) this.holder).parentFragment != null) {
            ((FragmentActivityHost) this.holder).parentFragment.getManager().lifecycleDispatcher.dispatchPreCreate(parent, true);
        }
        for (CallbackEntry entry : (CopyOnWriteArrayList<CallbackEntry>) this.payload) {
            FragmentCallbacks cb = entry.callback;
        }
    }

    public void dispatchCreate(AppFragment parent, boolean showNow) {
        MainActivity activity = ((FragmentActivityHost) this.holder).host.activity;
        if (((FragmentActivityHost) this.holder).parentFragment != null) {
            ((FragmentActivityHost) this.holder).parentFragment.getManager().lifecycleDispatcher.dispatchCreate(parent, true);
        }
        for (CallbackEntry entry : (CopyOnWriteArrayList<CallbackEntry>) this.payload) {
            FragmentCallbacks cb = entry.callback;
        }
    }

    public void dispatchActivityCreated(AppFragment parent, boolean showNow) {
        if (((FragmentActivityHost) this.holder).parentFragment != null) {
            ((FragmentActivityHost) this.holder).parentFragment.getManager().lifecycleDispatcher.dispatchActivityCreated(parent, true);
        }
        for (CallbackEntry entry : (CopyOnWriteArrayList<CallbackEntry>) this.payload) {
            FragmentCallbacks cb = entry.callback;
        }
    }

    public void dispatchStart(AppFragment parent, boolean showNow) {
        if (((FragmentActivityHost) this.holder).parentFragment != null) {
            ((FragmentActivityHost) this.holder).parentFragment.getManager().lifecycleDispatcher.dispatchStart(parent, true);
        }
        for (CallbackEntry entry : (CopyOnWriteArrayList<CallbackEntry>) this.payload) {
            FragmentCallbacks cb = entry.callback;
        }
    }

    public void dispatchResume(AppFragment parent, boolean showNow) {
        if (((FragmentActivityHost) this.holder).parentFragment != null) {
            ((FragmentActivityHost) this.holder).parentFragment.getManager().lifecycleDispatcher.dispatchResume(parent, true);
        }
        for (CallbackEntry entry : (CopyOnWriteArrayList<CallbackEntry>) this.payload) {
            FragmentCallbacks cb = entry.callback;
        }
    }

    public void dispatchPause(AppFragment parent, boolean showNow) {
        if (((FragmentActivityHost) this.holder).parentFragment != null) {
            ((FragmentActivityHost) this.holder).parentFragment.getManager().lifecycleDispatcher.dispatchPause(parent, true);
        }
        for (CallbackEntry entry : (CopyOnWriteArrayList<CallbackEntry>) this.payload) {
            FragmentCallbacks cb = entry.callback;
        }
    }

    public void dispatchStop(AppFragment parent, boolean showNow) {
        MainActivity activity = ((FragmentActivityHost) this.holder).host.activity;
        if (((FragmentActivityHost) this.holder).parentFragment != null) {
            ((FragmentActivityHost) this.holder).parentFragment.getManager().lifecycleDispatcher.dispatchStop(parent, true);
        }
        for (CallbackEntry entry : (CopyOnWriteArrayList<CallbackEntry>) this.payload) {
            FragmentCallbacks cb = entry.callback;
        }
    }

    public void dispatchDestroyView(AppFragment parent, boolean showNow) {
        if (((FragmentActivityHost) this.holder).parentFragment != null) {
            ((FragmentActivityHost) this.holder).parentFragment.getManager().lifecycleDispatcher.dispatchDestroyView(parent, true);
        }
        for (CallbackEntry entry : (CopyOnWriteArrayList<CallbackEntry>) this.payload) {
            FragmentCallbacks cb = entry.callback;
        }
    }

    public void dispatchDestroy(AppFragment parent, boolean showNow) {
        if (((FragmentActivityHost) this.holder).parentFragment != null) {
            ((FragmentActivityHost) this.holder).parentFragment.getManager().lifecycleDispatcher.dispatchDestroy(parent, true);
        }
        for (CallbackEntry entry : (CopyOnWriteArrayList<CallbackEntry>) this.payload) {
            FragmentCallbacks cb = entry.callback;
        }
    }

    public void dispatchDetach(AppFragment parent, boolean showNow) {
        if (((FragmentActivityHost) this.holder).parentFragment != null) {
            ((FragmentActivityHost) this.holder).parentFragment.getManager().lifecycleDispatcher.dispatchDetach(parent, true);
        }
        for (CallbackEntry entry : (CopyOnWriteArrayList<CallbackEntry>) this.payload) {
            FragmentCallbacks cb = entry.callback;
        }
    }

    public void dispatchSaveInstanceState(AppFragment parent, Bundle outState, boolean showNow) {
        if (((FragmentActivityHost) this.holder).parentFragment != null) {
            ((FragmentActivityHost) this.holder).parentFragment.getManager().lifecycleDispatcher.dispatchSaveInstanceState(parent, outState, true);
        }
        for (CallbackEntry entry : (CopyOnWriteArrayList<CallbackEntry>) this.payload) {
            FragmentCallbacks cb = entry.callback;
        }
    }

    public void dispatchAttach(AppFragment parent, boolean showNow) {
        if (((FragmentActivityHost) this.holder).parentFragment != null) {
            ((FragmentActivityHost) this.holder).parentFragment.getManager().lifecycleDispatcher.dispatchAttach(parent, true);
        }
        for (CallbackEntry entry : (CopyOnWriteArrayList<CallbackEntry>) this.payload) {
            FragmentCallbacks cb = entry.callback;
            if (!(parent instanceof AppDialogFragment)) {
                continue;
            }
            // FLAG_SECURE: окно диалога нельзя снять скриншотом
            Dialog dialog = ((AppDialogFragment) parent).dialog;
            if (dialog != null && dialog.getWindow() != null) {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }

    public void dispatchViewCreated(AppFragment parent, boolean showNow) {
        if (((FragmentActivityHost) this.holder).parentFragment != null) {
            ((FragmentActivityHost) this.holder).parentFragment.getManager().lifecycleDispatcher.dispatchViewCreated(parent, true);
        }
        for (CallbackEntry entry : (CopyOnWriteArrayList<CallbackEntry>) this.payload) {
            FragmentCallbacks cb = entry.callback;
            if (!(parent instanceof AppDialogFragment)) {
                continue;
            }
            // FLAG_SECURE: окно диалога нельзя снять скриншотом
            Dialog dialog = ((AppDialogFragment) parent).dialog;
            if (dialog != null && dialog.getWindow() != null) {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }

    // ─── ActionMode ───
    public void finishActionMode(SupportActionMode actionMode) {
        SupportActionModeCallbackWrapper wrapper = (SupportActionModeCallbackWrapper) this.holder;
        ((ActionMode.Callback) wrapper.callback).onDestroyActionMode(wrapper.wrap(actionMode));
        ActionModeHost contextView = (ActionModeHost) this.payload;
        if (contextView.actionModePopup != null) {
            contextView.window.getDecorView().removeCallbacks(contextView.showActionModePopup);
        }
        if (contextView.actionModeView != null) {
            if (contextView.fadeAnimator != null) {
                contextView.fadeAnimator.cancel();
            }
            ViewPropertyAnimator anim = contextView.actionModeView.animate();
            anim.alpha(0.0f);
            contextView.fadeAnimator = anim;
            contextView.fadeAnimator.setListener(new AnimatorListener(2, this));
        }
        contextView.actionMode = null;
        ViewGroup parent = contextView.subDecor;
        ViewSupport.requestInsets(parent);
    }

    public boolean prepareActionMode(SupportActionMode actionMode, Menu menu) {
        ActionModeHost contextView = (ActionModeHost) this.payload;
        ViewGroup parent = contextView.subDecor;
        ViewSupport.requestInsets(parent);
        SupportActionModeCallbackWrapper wrapper = (SupportActionModeCallbackWrapper) this.holder;
        ActionMode.Callback callback = (ActionMode.Callback) wrapper.callback;
        ActionMode frameworkMode = wrapper.wrap(actionMode);
        HashMap menus = (HashMap) wrapper.menus;
        Menu wrappedMenu = (Menu) menus.get(menu);
        if (wrappedMenu == null) {
            wrappedMenu = new MenuWrapper((Context) wrapper.context, (SupportMenu) menu);
            menus.put(menu, wrappedMenu);
        }
        return callback.onPrepareActionMode(frameworkMode, wrappedMenu);
    }

    // ─── Font callbacks ───
    public CredentialStore(AppComponents appComponents, Executor taskExecutor) {
        this.kind = 4;
        this.holder = appComponents;
        this.payload = taskExecutor;
    }

    public void dispatchFontResult(FontResult fontResult) {
        Executor executor = (Executor) this.payload;
        AppComponents components = (AppComponents) this.holder;
        int resultStatus = fontResult.status;
        if (resultStatus == 0) {
            Typeface typeface = fontResult.typeface;
            executor.execute(new FontTask(components, typeface, 5, false));
        } else {
            executor.execute(new FontFailureTask(components, resultStatus));
        }
    }

    public static SecretKeySpec deriveKey(char[] pin, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(pin, salt, 600000, 256);
        byte[] keyBytes = null;
        try {
            keyBytes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded()
                    : FontCompatHelper.pbkdf2HmacSha256(pin, salt);
            return new SecretKeySpec(keyBytes, "AES");
        } finally {
            spec.clearPassword();
            if (keyBytes != null) {
                Arrays.fill(keyBytes, (byte) 0);
            }
        }
    }

    public static SecretKey getOrCreateKey(String alias, boolean requireUser, boolean create)
            throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(alias)) return (SecretKey) keyStore.getKey(alias, null);
        if (!create) throw new GeneralSecurityException("Key unavailable");
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true);
        if (requireUser) {
            spec.setUserAuthenticationRequired(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Api24Helper.configureUserAuth(spec);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Api30Helper.configureUserAuth(spec);
            else spec.setUserAuthenticationValidityDurationSeconds(-1);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(spec.build());
        return generator.generateKey();
    }

    public static Cipher createDecryptCipher(SecretKey key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        return cipher;
    }

    public static void deleteKeystoreKey(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(alias);
        } catch (Exception ignored) {
        }
    }

    public CredentialStore(ArrayList durations, ArrayList values) {
        this.kind = 10;
        int count = durations.size();
        this.holder = new int[count];
        this.payload = new float[count];
        for (int i = 0; i < count; ++i) {
            ((int[]) this.holder)[i] = (Integer) durations.get(i);
            ((float[]) this.payload)[i] = (Float) values.get(i);
        }
    }

    public CredentialStore(Object payload, Object holder, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.holder = holder;
    }

    // ─── Callbacks ───
    public CredentialStore(MainActivity activity) {
        this.kind = 7;
        this.payload = "com.example.app|https://app.example|device-v66".getBytes(StandardCharsets.UTF_8);
        this.holder = activity.getSharedPreferences("device_access_v66", Context.MODE_PRIVATE);
    }

    @Override
    public void onSuccess(Cipher cipher) {
        if (!((PinLoginController) this.payload).destroyed) {
            ((PinLoginController) this.payload).executor.execute(new BackgroundTask(this, cipher, (String) this.holder, 3));
        }
    }

    @Override
    public void onError(final String message) {
        ((PinLoginController) this.payload).runOnUi(new DeferredAction(this, message, 8));
    }

    public CredentialStore(Animation animation) {
        this.kind = 8;
        this.holder = animation;
        this.payload = null;
    }

    public CredentialStore(Animator animator) {
        this.kind = 8;
        this.holder = null;
        AnimatorSet set = new AnimatorSet();
        set.play(animator);
        this.payload = set;
    }

    public CredentialStore(int kind) {
        this.kind = kind;
    }

    public CredentialStore(int startFrame, int middleFrame, int endFrame) {
        this.kind = 10;
        this.holder = new int[]{startFrame, middleFrame, endFrame};
        this.payload = new float[]{0.0f, 0.5f, 1.0f};
    }

    public CredentialStore(int directDuration, int separateDuration) {
        this.kind = 10;
        this.holder = new int[]{directDuration, separateDuration};
        this.payload = new float[]{0.0f, 1.0f};
    }

    // пробрасывает проверяемые исключения без объявления throws
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
