/*
 * Stand-in for CameraX's androidx.camera.core.FocusMeteringAction, not the library itself: CameraX needs a camera device and cannot run
 * under Robolectric (and VideoCapture is in no CameraX the build can use), so the app is compiled
 * and run against these plain classes. Only the members that the app calls.
 * Settings of the stand-in camera: system properties qrobus.camera.image (the frame's image file)
 * and qrobus.camera.video (the clip file), see stubs.camera.CameraSettings.
 */
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Points to focus (AF) or meter exposure (AE) on, for CameraControl.startFocusAndMetering.
 */
public final class FocusMeteringAction {

    public static final int FLAG_AF = 1;
    public static final int FLAG_AE = 1 << 1;

    private final List<MeteringPoint> points;

    private FocusMeteringAction(List<MeteringPoint> points) {
        this.points = points;
    }

    public static class Builder {

        private final List<MeteringPoint> points = new ArrayList<>();

        public Builder(MeteringPoint point, int meteringMode) {
            points.add(point);
        }

        public Builder addPoint(MeteringPoint point, int meteringMode) {
            points.add(point);
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(new ArrayList<>(points));
        }
    }
}
