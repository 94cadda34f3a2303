/*
 * Lets the user take one photo, record one short video while holding a button, or pick one item
 * from the gallery, and passes the result to the app as a file in private app storage named
 * MEDIA_FILE_NAME. In camera mode, onResume calls startCamera, which checks the camera and audio
 * permissions and asks for them once through the launcher. It then binds the back camera through
 * CameraX with a preview plus either video capture or image capture and an analysis stream. Each
 * success path writes the file, broadcasts CameraHandler.INTENT_CAPTURE with the file name through
 * LocalBroadcastManager and finishes, and onDestroy always broadcasts CameraHandler.INTENT_CLOSE.
 * In gallery mode all camera setup is skipped and only the chooser result is handled.
 */
package mx.gob.dalviria.qrobus;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.Size;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.VideoCapture;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;
import androidx.camera.core.impl.utils.futures.FutureCallback;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.util.concurrent.ListenableFuture;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.utils.CameraHandler;
import mx.gob.dalviria.qrobus.utils.Utils;

/**
 * Screen state lives in fields shared by the permission launcher, the binding code and the capture
 * callbacks, and all of them run on the main thread.
 */
public class CameraActivity extends AppCompatActivity {

    /**
     * Boolean intent extra. When true, video capture is bound and the press-and-hold record
     * control is used instead of the shutter button. When absent it is false.
     */
    public final static String EXTRA_IS_VIDEO = "EXTRA_IS_VIDEO";
    /**
     * Boolean intent extra. When true, a system content chooser is opened instead of the camera,
     * filtered to videos or images by EXTRA_IS_VIDEO.
     */
    public final static String EXTRA_USE_GALLERY = "EXTRA_USE_GALLERY";

    /**
     * Recording limit in seconds. The progress timer ticks once a second, so with 5 each tick adds
     * 20 percent and the fifth tick stops the recording.
     */
    private static int VIDEO_DURATION_SECONDS = 5;

    private boolean isVideo;
    private boolean useGallery;
    /**
     * Set before the first permission request. The request dialog pauses and resumes the activity,
     * and without this flag each resume would request the permissions again.
     */
    private boolean werePermissionsAsked;
    private PreviewView previewView;
    /**
     * Assigned by bindImageAnalysis and null until the provider future completes, which is why the
     * preview touch listener checks it first.
     */
    private Camera camera;
    private Button imageButton;
    private Button videoButton;
    private ImageCapture imageCapture;
    private VideoCapture videoCapture;
    private ScaleGestureDetector scaleGestureDetector;
    private Switch flashSwitch;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private ProgressBar progressBar;
    private ProgressBar videoProgressBar;
    /**
     * Whole seconds counted by makeVideoRecordingProgress since the current recording started.
     */
    private int videoDuration;
    /**
     * A new handler is created for each recording on the thread that calls startRecording, which
     * is the main thread because a touch event triggers it.
     */
    private Handler videoHandler;
    /**
     * When set, onVideoSaved drops the finished file instead of broadcasting it and closing the
     * screen.
     */
    private boolean isVideoRecordingCanceled;
    private OrientationEventListener orientationEventListener;

    /**
     * The name of the single private file that every capture path overwrites. Receivers are given
     * this name through CameraHandler.CAMERA_FILE_NAME to locate it.
     */
    public static final String MEDIA_FILE_NAME = "cameraActivityMediaFileName";

    /**
     * Camera and audio are granted or refused together, and startCamera runs only when both are
     * granted. Otherwise a dialog that cannot be cancelled offers one button, which closes this
     * screen and opens the system settings page.
     */
    private ActivityResultLauncher<String[]> cameraActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            grantResults -> {
                // The map is empty when the request was interrupted, which counts as a denial.
                boolean isCameraPermissionGranted = Boolean.TRUE.equals(grantResults.get(Manifest.permission.CAMERA));
                boolean isRecordAudioPermissionGranted = Boolean.TRUE.equals(grantResults.get(Manifest.permission.RECORD_AUDIO));

                if (isCameraPermissionGranted & isRecordAudioPermissionGranted) {
                    Log.e(getClass().toString(), "onActivityResult: PERMISSION GRANTED");
                    startCamera();
                } else {
                    MessageDialog dialog = new MessageDialog()
                            .setNegativeTitle(getString(R.string.video_and_audio_permissions_are_required))
                            .setPositive1(getString(R.string.ok), () -> {
                                finish();
                                // A "package" URI built from this app's package name points the
                                // settings intent at this app's own details page.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            });
                    dialog.setCancelable(false);
                    dialog.show(getSupportFragmentManager(), "");
                }
            });

    /**
     * Reads the two mode extras, then either opens the gallery chooser and returns before any
     * camera wiring, or sets up listeners and hides every control until bindImageAnalysis shows
     * the ones that fit the mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        previewView = findViewById(R.id.previewView);
        flashSwitch = findViewById(R.id.flashSwitch);
        progressBar = findViewById(R.id.progressBar);
        imageButton = findViewById(R.id.imageButton);
        videoProgressBar = findViewById(R.id.videoProgressBar);
        videoButton = findViewById(R.id.videoButton);
        isVideo = getIntent().getBooleanExtra(EXTRA_IS_VIDEO, false);
        useGallery = getIntent().getBooleanExtra(EXTRA_USE_GALLERY, false);

        // The early return leaves the controls without listeners, and onResume skips startCamera
        // in this mode, so the only remaining work happens in onActivityResult.
        if (useGallery) {
            Intent intent = new Intent();
            intent.setType(isVideo ? "video/*" : "image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, ""), REQUEST_CODE_GALLERY);
            return;
        }

        imageButton.setOnClickListener(mView -> takeImage());
        imageButton.setVisibility(View.GONE);

        videoButton.setOnTouchListener(videoButtonOnTouchListener);
        ((ViewGroup) ((ViewGroup) videoButton.getParent()).getParent()).setVisibility(View.GONE);

        flashSwitch.setOnCheckedChangeListener((mView, isChecked) -> {
            // The switch only becomes visible after binding, so camera is set by the time it can
            // be toggled.
            camera.getCameraControl().enableTorch(isChecked);
        });
        flashSwitch.setVisibility(View.GONE);

        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zoom is multiplicative. For example, a current ratio of 2.0 and a pinch scale
                // factor of 1.1 give a target of 2.2.
                float newZoom = camera.getCameraInfo().getZoomState().getValue().getZoomRatio() * detector.getScaleFactor();
                camera.getCameraControl().setZoomRatio(newZoom);
                return true;
            }
        });

        // Returning true consumes every touch so the scale detector sees the whole pinch. A lift
        // (ACTION_UP) is used as a tap-to-focus at that point. Touches before the camera is bound
        // are ignored.
        previewView.setOnTouchListener((mView, event) -> {
            if (camera == null) {
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                float x = event != null ? event.getX() : previewView.getX() + (float) previewView.getWidth() / 2;
                float y = event != null ? event.getY() : previewView.getY() + (float) previewView.getHeight() / 2;
                Log.w(getClass().toString(), "setOnTouchListener x: " + x + " y: " + y);
                // The coordinates are relative to the preview view, which is the space its
                // metering point factory expects.
                focus(x, y);
            } else {
                scaleGestureDetector.onTouchEvent(event);
            }
            return true;
        });
    }

    /**
     * Binding runs on every resume rather than once. This lets the camera start after the user
     * returns from the permission dialog or the settings page with both permissions granted.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!useGallery)
            startCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (orientationEventListener != null)
            orientationEventListener.disable();
        // The close broadcast is sent on every destruction, including one that follows a capture,
        // so receivers get INTENT_CLOSE after INTENT_CAPTURE in that case.
        Intent intent = new Intent(CameraHandler.INTENT_CLOSE);
        LocalBroadcastManager.getInstance(CameraActivity.this).sendBroadcast(intent);
    }

    /**
     * Lets onActivityResult recognise the chooser's result.
     */
    private static final int REQUEST_CODE_GALLERY = 1235;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser closes the screen. An OK result from the chooser copies the picked
        // content into the private file.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_GALLERY) {
                Uri selectedUri = data.getData();
                if (selectedUri != null) {
                    try {
                        // Removes any earlier capture before the copy writes the new content under
                        // the same name.
                        File mediaFile = getFileStreamPath(MEDIA_FILE_NAME);
                        mediaFile.delete();
                        try (FileOutputStream fos = openFileOutput(MEDIA_FILE_NAME, Context.MODE_PRIVATE);
                             InputStream inputStream = getContentResolver().openInputStream(selectedUri)) {
                            // The content is streamed in 4095-byte chunks, and read returns -1 at
                            // end of stream, which ends the loop.
                            byte[] fileData = new byte[4095];
                            int count = 0;
                            while ((count = inputStream.read(fileData, 0, fileData.length)) > 0) {
                                fos.write(fileData, 0, count);
                            }
                        }
                        // This is the same broadcast the camera paths send, so receivers handle
                        // gallery and camera files alike.
                        Intent intent = new Intent(CameraHandler.INTENT_CAPTURE);
                        intent.putExtra(CameraHandler.CAMERA_FILE_NAME, MEDIA_FILE_NAME);
                        LocalBroadcastManager.getInstance(CameraActivity.this).sendBroadcast(intent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }

            }
        } else if (resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    /**
     * With both permissions granted, this fetches the process camera provider asynchronously and
     * binds on the main executor. Without them, it requests them once, shows a notice and hides
     * the controls.
     */
    private void startCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            try {
                cameraProviderFuture = ProcessCameraProvider.getInstance(this);
                // The listener runs on the main executor because binding to the lifecycle and
                // changing views must happen on the main thread.
                cameraProviderFuture.addListener(() -> {
                    try {
                        bindImageAnalysis(cameraProviderFuture.get());
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                        Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }, ContextCompat.getMainExecutor(this));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (!werePermissionsAsked) {
            werePermissionsAsked = true;
            cameraActivityResultLauncher.launch(new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
            });
            Toast.makeText(this, R.string.video_and_audio_permissions_are_required, Toast.LENGTH_LONG).show();
            flashSwitch.setVisibility(View.GONE);
            imageButton.setVisibility(View.GONE);
            ((ViewGroup) ((ViewGroup) videoButton.getParent()).getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * Rebinds the back camera each time it is called and then reveals the controls for the current
     * mode. The torch switch is shown only when the camera reports a flash unit, and the loading
     * indicator is hidden once binding is done.
     */
    private void bindImageAnalysis(@NonNull ProcessCameraProvider cameraProvider) {
        // Each resume binds again, so the listener of the previous binding is disabled first.
        if (orientationEventListener != null)
            orientationEventListener.disable();
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
            }
        };

        orientationEventListener.enable();

        Preview cameraPreview = new Preview.Builder().build();

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        cameraPreview.setSurfaceProvider(previewView.getSurfaceProvider());
        // Clears the use cases of any earlier binding, since each resume binds again and only this
        // call's set should stay active.
        cameraProvider.unbindAll();

        if (isVideo) {
            videoCapture = new VideoCapture.Builder()
                    .build();
            camera = cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    videoCapture,
                    cameraPreview);

            ((ViewGroup) ((ViewGroup) videoButton.getParent()).getParent()).setVisibility(View.VISIBLE);

        } else {
            // The analysis stream targets 1280x720 and keeps only the newest frame, so frames are
            // dropped rather than queued while one is held.
            ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                    .setTargetResolution(new Size(1280, 720))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build();
            // Frames are not analysed, only released
            imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this), imageProxy -> {
                imageProxy.close();
            });

            imageCapture = new ImageCapture.Builder()
                    .build();
            camera = cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    imageCapture,
                    imageAnalysis,
                    cameraPreview);

            imageButton.setVisibility(View.VISIBLE);
        }
        // The torch switch stays hidden on cameras without a flash unit.
        if (camera.getCameraInfo().hasFlashUnit())
            flashSwitch.setVisibility(View.VISIBLE);

        previewView.getPreviewStreamState().observe(this, streamState -> {
            if (streamState.equals(PreviewView.StreamState.STREAMING)) {
                float leftOffset = previewView.getX();
                float rightOffset = previewView.getWidth();
                float topOffset = previewView.getY();
                float bottomOffset = previewView.getHeight();
            }
        });

        progressBar.setVisibility(View.GONE);
    }

    /**
     * Builds two metering points at the tapped spot: an autofocus region with normalized size 1/6
     * and a wider autoexposure region of 1/4. Both run in a single action, and its outcome is only
     * logged.
     */
    private void focus(float x, float y) {
        MeteringPointFactory factory = previewView.getMeteringPointFactory();
        MeteringPoint focusPoint = factory.createPoint(x, y, 1f / 6f);
        MeteringPoint exposurePoint = factory.createPoint(x, y, 1f / 4f);

        ListenableFuture future = camera.getCameraControl().startFocusAndMetering(
                new FocusMeteringAction.Builder(focusPoint, FocusMeteringAction.FLAG_AF)
                        .addPoint(exposurePoint, FocusMeteringAction.FLAG_AE)
                        .build());

        Futures.addCallback(
                future, new FutureCallback<FocusMeteringResult>() {

                    @Override
                    public void onSuccess(@Nullable FocusMeteringResult result) {
                        Log.w(getClass().toString(), "XXXX onSuccess");
                    }

                    @Override
                    public void onFailure(@NonNull @NotNull Throwable t) {
                        // A canceled or failed focus is only logged; the preview keeps its focus.
                        Log.w(getClass().toString(), t);
                    }
                }, CameraXExecutors.directExecutor());
    }

    /**
     * Hides the shutter button, locks the torch switch and shows progress while saving, so another
     * shot cannot start. It deletes the previous file and has CameraX write the photo straight to
     * the private file.
     */
    private void takeImage() {
        imageButton.setVisibility(View.INVISIBLE);
        flashSwitch.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        File file = getFileStreamPath(MEDIA_FILE_NAME);
        file.delete();
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file).build();
        imageCapture.takePicture(outputFileOptions, ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull @NotNull ImageCapture.OutputFileResults outputFileResults) {
                        // The EXIF rotation is applied to the saved file before the broadcast, so
                        // receivers read pixels that are already upright.
                        rotateImageIfRequired();
                        Intent intent = new Intent(CameraHandler.INTENT_CAPTURE);
                        intent.putExtra(CameraHandler.CAMERA_FILE_NAME, MEDIA_FILE_NAME);
                        LocalBroadcastManager.getInstance(CameraActivity.this).sendBroadcast(intent);
                        finish();
                    }

                    @Override
                    public void onError(@NonNull @NotNull ImageCaptureException error) {
                        Toast.makeText(CameraActivity.this, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        // The controls come back so another shot can be taken.
                        imageButton.setVisibility(View.VISIBLE);
                        flashSwitch.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Records only while the button is held: a press starts recording and a release stops it.
     * Returning false leaves the event to other handlers.
     */
    private View.OnTouchListener videoButtonOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                Log.w(getClass().toString(), "MotionEvent.ACTION_DOWN");
                startRecording();
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                Log.w(getClass().toString(), "MotionEvent.ACTION_UP");
                stopRecording();
            }
            return false;
        }
    };

    /**
     * Resets the progress bar and timer, deletes the old file and records to the private file. A
     * one-second repeating tick drives the progress bar and stops the recording at the limit.
     */
    private void startRecording() {
        // Removes ticks still pending from an earlier recording so two timers never run at once.
        if (videoHandler != null)
            videoHandler.removeCallbacksAndMessages(null);
        videoProgressBar.setProgress(0);
        videoProgressBar.performHapticFeedback(HapticFeedbackConstants.GESTURE_START);
        videoDuration = 0;
        Log.w(getClass().toString(), "startRecording");
        videoHandler = new Handler();
        videoHandler.postDelayed(() -> makeVideoRecordingProgress(), 1000);
        File file = getFileStreamPath(MEDIA_FILE_NAME);
        file.delete();
        // Reset before each recording so a cancel from an earlier one does not suppress this
        // result.
        isVideoRecordingCanceled = false;
        VideoCapture.OutputFileOptions outputFileOptions = new VideoCapture.OutputFileOptions.Builder(file).build();
        videoCapture.startRecording(outputFileOptions, ContextCompat.getMainExecutor(this),
                new VideoCapture.OnVideoSavedCallback() {
                    @Override
                    public void onVideoSaved(@NonNull VideoCapture.OutputFileResults outputFileResults) {
                        // The timer is stopped in both cases: a save after release and a save
                        // after the time limit.
                        videoHandler.removeCallbacksAndMessages(null);
                        videoProgressBar.setProgress(0);
                        videoProgressBar.performHapticFeedback(HapticFeedbackConstants.GESTURE_END);
                        // A cancelled recording ends here. The file remains, but nothing is
                        // broadcast and the screen stays open.
                        if (isVideoRecordingCanceled)
                            return;
                        progressBar.setVisibility(View.VISIBLE);
                        Intent intent = new Intent(CameraHandler.INTENT_CAPTURE);
                        intent.putExtra(CameraHandler.CAMERA_FILE_NAME, MEDIA_FILE_NAME);
                        LocalBroadcastManager.getInstance(CameraActivity.this).sendBroadcast(intent);
                        finish();

                    }

                    @Override
                    public void onError(int videoCaptureError, @NonNull @NotNull String message, @Nullable @org.jetbrains.annotations.Nullable Throwable cause) {
                        // On error the screen stays open with the record control visible, so the
                        // user can hold it again.
                        videoHandler.removeCallbacksAndMessages(null);
                        videoProgressBar.setProgress(0);
                        // The cause may be null, and then the message stands alone.
                        String text = cause != null ? message + " " + cause.getLocalizedMessage() : message;
                        Log.w(getClass().toString(), text);
                        Toast.makeText(CameraActivity.this, text, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Called on release, at the time limit and through cancelRecording. The saved or error
     * callback does all follow-up work.
     */
    private void stopRecording() {
        videoCapture.stopRecording();
    }

    /**
     * The flag must be set before stopping so onVideoSaved sees it when the recording finishes.
     */
    private void cancelRecording() {
        isVideoRecordingCanceled = true;
        stopRecording();
    }

    /**
     * Each call adds one second. With a limit of 5, the first tick sets 20, the fifth sets 100 and
     * stops instead of reposting. The cast truncates, so a limit of 3 would give 33, 66 and 100.
     */
    private void makeVideoRecordingProgress() {
        videoDuration++;
        Log.w(getClass().toString(), "videoDuration: " + videoDuration);
        int progress = (int) ((double) videoDuration / (double) VIDEO_DURATION_SECONDS * 100d);
        videoProgressBar.setProgress(progress);
        if (videoDuration >= VIDEO_DURATION_SECONDS) {
            stopRecording();
            return;
        }
        videoHandler.postDelayed(() -> makeVideoRecordingProgress(), 1000);
    }

    /**
     * Reads the EXIF orientation of the saved photo. A missing tag defaults to normal and leaves
     * the file unchanged. Only the three plain rotations are handled, and other values such as
     * mirrored ones fall through.
     */
    private void rotateImageIfRequired() {

        try {
            // Rotate the saved image according to its EXIF orientation
            int orientation = new ExifInterface(getFileStreamPath(MEDIA_FILE_NAME).getAbsolutePath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotateImage(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotateImage(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotateImage(270);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decodes the whole photo into memory, rotates it by the given degrees with filtering and
     * writes it back under the same name through Utils.bitmapToFile. Both bitmaps are recycled
     * afterwards. A failed decode leaves bmp null, and the exception that follows is caught by the
     * caller.
     */
    private void rotateImage(int degree) {
        Log.w(getClass().toString(), "degree: " + degree);

        Bitmap bmp = BitmapFactory.decodeFile(getFileStreamPath(MEDIA_FILE_NAME).getAbsolutePath());

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        bmp.recycle();

        Utils.bitmapToFile(this, rotatedBitmap, MEDIA_FILE_NAME);

        rotatedBitmap.recycle();
    }
}
