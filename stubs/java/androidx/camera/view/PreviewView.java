/*
 * Stand-in for CameraX's androidx.camera.view.PreviewView, not the library itself: CameraX needs a camera device and cannot run
 * under Robolectric (and VideoCapture is in no CameraX the build can use), so the app is compiled
 * and run against these plain classes. Only the members that the app calls.
 * Settings of the stand-in camera: system properties qrobus.camera.image (the frame's image file)
 * and qrobus.camera.video (the clip file), see stubs.camera.CameraSettings.
 */
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * Shows the camera's preview; the stand-in shows nothing and reports that it is streaming from the
 * start.
 */
public class PreviewView extends FrameLayout {

    public enum StreamState {
        IDLE,
        STREAMING
    }

    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {};
    private final MeteringPointFactory meteringPointFactory = new MeteringPointFactory();
    private final MutableLiveData<StreamState> previewStreamState =
            new MutableLiveData<>(StreamState.STREAMING);

    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public MeteringPointFactory getMeteringPointFactory() {
        return meteringPointFactory;
    }

    public LiveData<StreamState> getPreviewStreamState() {
        return previewStreamState;
    }
}
