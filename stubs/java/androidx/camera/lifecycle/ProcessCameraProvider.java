/*
 * Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider, not the library itself: CameraX needs a camera device and cannot run
 * under Robolectric (and VideoCapture is in no CameraX the build can use), so the app is compiled
 * and run against these plain classes. Only the members that the app calls.
 * Settings of the stand-in camera: system properties qrobus.camera.image (the frame's image file)
 * and qrobus.camera.video (the clip file), see stubs.camera.CameraSettings.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.UseCase;
import androidx.camera.core.ZoomState;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.camera.DoneFuture;

/**
 * Binds use cases to a stand-in camera. The camera is always there: getInstance's future is
 * complete at once, and torch, zoom and focus requests succeed at once.
 */
public final class ProcessCameraProvider {

    private static ProcessCameraProvider instance;

    private final List<UseCase> boundUseCases = new ArrayList<>();

    private ProcessCameraProvider() {}

    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (instance == null)
            instance = new ProcessCameraProvider();
        return new DoneFuture<>(instance);
    }

    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector,
                                  UseCase... useCases) {
        boundUseCases.addAll(Arrays.asList(useCases));
        return new StandInCamera();
    }

    public void unbindAll() {
        boundUseCases.clear();
    }

    /** The stand-in camera: has a flash unit, zooms from 1x to 8x. */
    private static final class StandInCamera implements Camera, CameraControl, CameraInfo {

        private static final float MIN_ZOOM = 1f;
        private static final float MAX_ZOOM = 8f;

        private final MutableLiveData<ZoomState> zoomState = new MutableLiveData<>(zoomOf(MIN_ZOOM));

        private static ZoomState zoomOf(float ratio) {
            return () -> ratio;
        }

        @Override
        public CameraControl getCameraControl() {
            return this;
        }

        @Override
        public CameraInfo getCameraInfo() {
            return this;
        }

        @Override
        public ListenableFuture<Void> enableTorch(boolean torch) {
            return new DoneFuture<>(null);
        }

        /** Ratios outside 1x-8x are brought to the nearest end. */
        @Override
        public ListenableFuture<Void> setZoomRatio(float ratio) {
            zoomState.setValue(zoomOf(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, ratio))));
            return new DoneFuture<>(null);
        }

        @Override
        public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
            return new DoneFuture<>(new FocusMeteringResult());
        }

        @Override
        public boolean hasFlashUnit() {
            return true;
        }

        @Override
        public LiveData<ZoomState> getZoomState() {
            return zoomState;
        }
    }
}
