/*
 * Checked exception signalling that the stored device credential is invalidated.
 */
package unnamed;

public final class CredentialInvalidatedException extends Exception {
    public CredentialInvalidatedException() {
        super("Device credential invalidated");
    }
}
