package net.obtalor.speedtest;

/**
 * Called when an operation completes, with the operation's results.
 */
public interface Callback {
    /**
     * What vals holds depends on the caller; the dialog callbacks pass a single Boolean in
     * vals[0].
     */
    void onResult(Object... vals);
}
