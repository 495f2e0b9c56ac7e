/*
 * A plain field holder: the no-argument constructor leaves every field null, and the other stores
 * only the cipher, which BiometricPromptLauncher wraps for the prompt.
 */
package unnamed;

import java.util.LinkedHashSet;
import javax.crypto.Cipher;

public class ActionModeWrapper {
    public Object url;
    public Object mimeType;
    public Object cookie;
    public Cipher cipher;
    public LinkedHashSet items;
    public BackDispatcher target;

    public ActionModeWrapper() {}

    public ActionModeWrapper(Cipher cipher) { this.cipher = cipher; }
}
