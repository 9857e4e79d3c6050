package kr.ixtevio.lib.zoneplayer.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A main-looper Handler that holds its owner weakly, so queued messages do not keep an
 * activity, view or service alive. getOwner() is null once the owner is gone.
 */
public class WeakHandler<T> extends Handler {
    private final WeakReference<T> owner;

    public WeakHandler(T owner) {
        // Always the main looper, so messages run on the UI thread whichever thread builds the
        // handler.
        super(Looper.getMainLooper());
        this.owner = new WeakReference<>(owner);
    }

    public T getOwner() {
        // Check for null on every use.
        return owner.get();
    }
}
