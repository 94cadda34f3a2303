/*
 * Stand-in support, not part of any library: a ListenableFuture that is complete from the start,
 * which the camera stand-ins (androidx.camera.*) return because nothing waits for a device under
 * Robolectric. Camera settings: system properties qrobus.camera.image / qrobus.camera.video, see
 * CameraSettings.
 */
package stubs.camera;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * A future that already holds its value; listeners are handed to their executor at once.
 */
public final class DoneFuture<V> implements ListenableFuture<V> {

    private final V value;

    public DoneFuture(V value) {
        this.value = value;
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
        executor.execute(listener);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public V get() {
        return value;
    }

    @Override
    public V get(long timeout, TimeUnit unit) {
        return value;
    }
}
