/*
 * Callback interface with a single onStart method.
 */
package unnamed;

public interface HostCallback {
    void onStart();
}
