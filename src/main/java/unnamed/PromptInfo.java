/*
 * Mutable holder for prompt texts and an authenticator mask; build returns this same instance.
 */
package unnamed;

public final class PromptInfo {
    public CharSequence title;
    public CharSequence subtitle;
    public CharSequence negativeButtonText;
    public int allowedAuthenticators;

    public final PromptInfo build() {
        return this;
    }
}
