/*
 * Stand-in for CameraX's androidx.camera.core.ImageAnalysis, not the library itself: CameraX needs a camera device and cannot run
 * under Robolectric (and VideoCapture is in no CameraX the build can use), so the app is compiled
 * and run against these plain classes. Only the members that the app calls.
 * Settings of the stand-in camera: system properties qrobus.camera.image (the frame's image file)
 * and qrobus.camera.video (the clip file), see stubs.camera.CameraSettings.
 */
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

/**
 * Frame analysis. The stand-in camera produces no stream of frames, so the analyzer is kept but
 * never called.
 */
public final class ImageAnalysis extends UseCase {

    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis() {}

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public static final class Builder {

        public Builder() {}

        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
