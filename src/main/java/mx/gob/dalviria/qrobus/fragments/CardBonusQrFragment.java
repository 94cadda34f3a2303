/*
 * Shows the QR code for a card bonus with a live countdown, getting the code from the local
 * database or the server and taking a front-camera selfie first when no code is stored.
 * onViewCreated picks the path: a current stored QR is shown at once; a stored expired one
 * triggers a new request without a selfie; with neither, the selfie layout appears and onResume
 * starts the camera. The camera path runs startCamera, the permission request when needed,
 * bindImageAnalysis, then takeImage, which rotates and scales the photo before fetchQr sends it.
 * showQr starts updateQrTimeLeft, which reposts itself each second. setCardBonus must be called
 * before the view is created.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.Manifest;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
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
import androidx.fragment.app.Fragment;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.CardBonus;
import mx.gob.dalviria.qrobus.data.CardBonusQr;
import mx.gob.dalviria.qrobus.data.Configuration;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.Database;
import mx.gob.dalviria.qrobus.dialogs.ImageDialog;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.utils.Utils;

public class CardBonusQrFragment extends Fragment {
    /**
     * Name of the app-private file the selfie is captured to, rotated in place and decoded from.
     */
    public static final String IMAGE_FILE_NAME = "mx.gob.dalviria.qrobus.fragments.CardBonusFragment.selfieImage";
    /**
     * Together with IMAGE_WIDTH, the target resolution for image analysis and the size the
     * captured selfie is scaled to before sending.
     */
    private static int IMAGE_HEIGHT = 854;
    private static int IMAGE_WIDTH = 480;

    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private ProgressBar progressBar;
    private PreviewView previewView;
    private Button imageButton;
    private CardBonus cardBonus;
    /**
     * Of the two, the expired stored QR is set only when no current one exists; onResume starts
     * the camera only when both are null.
     */
    private CardBonusQr cardBonusQr, expiredCardBonusQr;
    private ImageCapture imageCapture;
    private VideoCapture videoCapture;
    private Camera camera;
    private ScrollView cardBonusLayout;
    private TextView validUntilTextView, cardTextView, timeLeftTextView;
    private ImageView selfieImageView, qrImageView, logoImageView, infographyImageView;
    private TextView warningTextView;
    /**
     * Created on the first countdown tick and reused after that; onDestroy removes its pending
     * ticks.
     */
    private Handler timeLeftHandler;
    private RelativeLayout selfieLayout;
    private OrientationEventListener orientationEventListener;
    /**
     * Makes sure the permission prompt appears at most once per fragment instance.
     */
    private boolean werePermissionsAsked;

    public CardBonusQrFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_card_bonus_qr, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // FLAG_SECURE keeps the QR out of screenshots and screen recordings; the flag is set on
        // the activity's window, so onDestroy must clear it or it would remain on other screens.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        progressBar = view.findViewById(R.id.progressBar);
        selfieLayout = view.findViewById(R.id.selfieLayout);
        infographyImageView = view.findViewById(R.id.infographyImageView);
        previewView = view.findViewById(R.id.previewView);
        imageButton = view.findViewById(R.id.imageButton);
        cardBonusLayout = view.findViewById(R.id.cardBonusLayout);
        validUntilTextView = view.findViewById(R.id.validUntilTextView);
        cardTextView = view.findViewById(R.id.cardTextView);
        selfieImageView = view.findViewById(R.id.selfieImageView);
        timeLeftTextView = view.findViewById(R.id.timeLeftTextView);
        qrImageView = view.findViewById(R.id.qrImageView);
        logoImageView = view.findViewById(R.id.logoImageView);
        warningTextView = view.findViewById(R.id.warningTextView);

        selfieLayout.setVisibility(View.GONE);
        cardBonusLayout.setVisibility(View.GONE);

        //Animation
        RelativeLayout relativeLayout = (RelativeLayout)qrImageView.getParent();
        LayoutTransition lt = relativeLayout.getLayoutTransition();
        // The parent of the QR image animates layout changes for 500 ms, CHANGING included, so
        // size changes slide rather than jump.
        lt.setDuration(500);
        lt.enableTransitionType(LayoutTransition.CHANGING);

        // The current QR is looked up first and any stored QR only if that fails, so at most one
        // of the two fields is set here.
        SQLiteDatabase db = Database.getInstance(getActivity()).getReadableDatabase();

        cardBonusQr = CardBonusQr.getCurrent(db, cardBonus);

        if (cardBonusQr != null) {
            showQr();
        }
        else {
            expiredCardBonusQr = CardBonusQr.getAny(db, cardBonus);

            if (expiredCardBonusQr != null) {
                // A stored QR, even an expired one, means a new code is requested without a
                // selfie; a selfie is only taken when nothing is stored.
                fetchQr(null);
            }
            else {
                selfieLayout.setVisibility(View.VISIBLE);
                // The capture button stays hidden until bindImageAnalysis has bound the camera, so
                // takeImage never runs before imageCapture exists.
                imageButton.setVisibility(View.GONE);
                imageButton.setOnClickListener(view1 -> takeImage());
            }
        }

        infographyImageView.setOnClickListener(view1 -> {
            Configuration configuration = new Configuration(getActivity());
            new CustomTabsIntent.Builder().build().launchUrl(getActivity(), Uri.parse(configuration.getBonusesInfography()));
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(R.string.bonus);
        ((MainActivity) getActivity()).showActionBar();
        ((MainActivity) getActivity()).showBackButton();
        ((MainActivity)getActivity()).hideTabLayout();

        // The camera is only needed on the selfie path; because onResume follows onViewCreated,
        // both fields are already decided here.
        if (cardBonusQr == null && expiredCardBonusQr == null) {
            startCamera();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        if (timeLeftHandler != null) {
            // Without this, the once-a-second countdown would keep reposting itself after the
            // fragment is gone.
            timeLeftHandler.removeCallbacksAndMessages(null);
        }

        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
    }

    public void setCardBonus(CardBonus cardBonus) {
        this.cardBonus = cardBonus;
    }

    /**
     * The selfie is null when a new code is requested for a stored expired QR and a scaled bitmap
     * after a capture. Both layouts are hidden while the request runs; success replaces the stored
     * QR and shows it, and failure shows a non-cancellable dialog that pops the fragment.
     */
    private void fetchQr(Bitmap selfie) {
        selfieLayout.setVisibility(View.GONE);
        cardBonusLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        new Connector(getActivity()).useCardBonus(cardBonus, selfie, (statusCode, message, cardBonusQr) -> {
            // After the user has left, showing the QR would start a countdown nothing stops.
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            if (statusCode == HttpURLConnection.HTTP_OK) {
                this.cardBonusQr = cardBonusQr;
                showQr();
            }
            else {
                MessageDialog messageDialog = new MessageDialog()
                        .setNegativeTitle(getActivity().getString(R.string.error))
                        .setMessage(message)
                        .setNegative(getActivity().getString(R.string.close), () -> Utils.popFragment(getActivity()));
                messageDialog.setCancelable(false);
                messageDialog.show(getActivity().getSupportFragmentManager(), "");
            }
        });
    }

    /**
     * Fills the QR layout from cardBonusQr and starts the countdown. Any exception along the way,
     * from a failed date parse to a missing field, is caught and shown in a non-cancellable dialog
     * that pops the fragment, so a partly filled QR screen is never left open.
     */
    private void showQr() {
        selfieLayout.setVisibility(View.GONE);
        cardBonusLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        try {
            // The selfie is optional: when its URL is null or empty the image stays blank and
            // tapping it does nothing.
            if (cardBonusQr.getUrl_selfie() != null && cardBonusQr.getUrl_selfie().length() > 0) {
                int imageSize = Utils.getPixels(getResources(), 50);
                // The cached file is tried first; only when it can't be loaded is the image
                // downloaded, and the tap handler is attached only once the image exists, so the
                // dialog always has a file to open.
                boolean imageLoaded = Utils.loadImage(getActivity(), cardBonusQr.getSelfieFileName(), selfieImageView, imageSize, imageSize);
                if (imageLoaded == false) {
                    Utils.downloadImage(getActivity(), cardBonusQr.getUrl_selfie(), cardBonusQr.getSelfieFileName(), new Point(imageSize, imageSize), selfieImageView, () -> {
                        selfieImageView.setOnClickListener(selfieOnClickListener);
                    });
                }
                else {
                    selfieImageView.setOnClickListener(selfieOnClickListener);
                }
            }

            cardTextView.setText(cardBonusQr.getCardId());

            warningTextView.setText(cardBonusQr.getEtiqueta_maluso());

            // The QR content is encoded as text into a 1000-pixel bitmap, black on white.
            QRGEncoder qrgEncoder = new QRGEncoder(cardBonusQr.getQr(), null, "TEXT_TYPE", 1000);
            qrgEncoder.setColorBlack(Color.BLACK);
            qrgEncoder.setColorWhite(Color.WHITE);

            Bitmap qr = qrgEncoder.getBitmap();
            qrImageView.setImageBitmap(qr);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat simpleDateFormatPretty = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
            // The valid-until date comes from the card bonus, while the countdown uses the QR's
            // own getFecha_limite; both are parsed with the same yyyy-MM-dd HH:mm:ss pattern and
            // shown here as day, full month name and year.
            Date date = simpleDateFormat.parse(cardBonus.getFecha_limite());
            validUntilTextView.setText(simpleDateFormatPretty.format(date));

            updateQrTimeLeft();
        } catch (Exception exception) {
            exception.printStackTrace();

            MessageDialog messageDialog = new MessageDialog()
                    .setNegativeTitle(getActivity().getString(R.string.error))
                    .setMessage(exception.getLocalizedMessage())
                    .setNegative(getActivity().getString(R.string.close), () -> Utils.popFragment(getActivity()));
            messageDialog.setCancelable(false);
            messageDialog.show(getActivity().getSupportFragmentManager(), "");
        }
    }

    /**
     * Recomputes the remaining time from the wall clock on every tick rather than counting down a
     * stored value, so late ticks don't build up drift. While time remains it reposts itself one
     * second later on the main looper; once time is up it shows 00:00 and stops. A parse failure
     * is only printed and also stops the countdown.
     */
    private void updateQrTimeLeft() {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date expirationDate = simpleDateFormat.parse(cardBonusQr.getFecha_limite());
            long timeLeft = expirationDate.getTime() - Calendar.getInstance().getTimeInMillis();
            if (timeLeft > 0) {
                // Example: 125000 ms left becomes 125 s, shown as "02:05"; 125 is odd, so the logo
                // background is transparent this tick and white on the next. Minutes are not
                // capped at 59, so 3700 s shows "61:40".
                timeLeft = timeLeft/1000;
                logoImageView.setBackgroundColor(timeLeft % 2 == 0 ? Color.WHITE : Color.TRANSPARENT);

                long minutes = timeLeft/60;
                long seconds = timeLeft%60;

                timeLeftTextView.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));

                if (timeLeftHandler == null) {
                    timeLeftHandler = new Handler(Looper.getMainLooper());
                }
                timeLeftHandler.postDelayed(() -> {
                    updateQrTimeLeft();
                }, 1000);
            }
            else {
                timeLeftTextView.setText("00:00");
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Registered as a field initializer, so the callback exists before the fragment starts, which
     * the activity result API requires. Camera and microphone must both be granted; a denial shows
     * a dialog whose button leaves the screen.
     */
    private ActivityResultLauncher<String[]> cameraActivityResultLauncher =  registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                // The map is empty when the request was interrupted, which counts as a denial.
                Boolean granted = Boolean.TRUE.equals(result.get(Manifest.permission.CAMERA)) & Boolean.TRUE.equals(result.get(Manifest.permission.RECORD_AUDIO));
                if (granted) {
                    Log.e(getClass().toString(),"onActivityResult: PERMISSION GRANTED");
                    // When the prompt paused the fragment, onResume starts the camera.
                    if (isResumed()) {
                        startCamera();
                    }
                } else {
                    MessageDialog messageDialog = new MessageDialog();
                    messageDialog.setNegativeTitle(getString(R.string.video_and_audio_permissions_are_required));
                    messageDialog.setPositive1(getString(R.string.ok), () -> {
                        Utils.popFragment(getActivity());
                    });
                    messageDialog.show(getActivity().getSupportFragmentManager(), "");
                }
            }
    );

    private void startCamera() {
        // When both permissions are held, the camera provider is requested and bound
        // asynchronously once it is ready, on the main executor so the views can be updated from
        // the listener.
        final Context context = getActivity();
        // Permissions are requested, once, if either one is missing. In that case the camera is
        // started after the result, not here.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (!werePermissionsAsked) {
                werePermissionsAsked = true;
                cameraActivityResultLauncher.launch(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
                // The toast explains the prompt while it is shown; if the request was already
                // made, a missing permission makes this method do nothing.
                Toast.makeText(getActivity(), R.string.video_and_audio_permissions_are_required, Toast.LENGTH_LONG).show();
            }
        } else {
            try {
                cameraProviderFuture = ProcessCameraProvider.getInstance(context);
                cameraProviderFuture.addListener(() -> {
                    try {
                        bindImageAnalysis(cameraProviderFuture.get());
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }, ContextCompat.getMainExecutor(context));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    @SuppressLint("RestrictedApi")
    private void bindImageAnalysis(ProcessCameraProvider cameraProvider) {
        // Each resume binds again, so the listener of the previous binding is disabled first.
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        orientationEventListener = new OrientationEventListener(getActivity()) {
            @Override
            public void onOrientationChanged(int orientation) {}
        };
        orientationEventListener.enable();

        // Binds the front camera to three use cases at once: a preview into previewView, frame
        // analysis and still capture, all tied to this fragment's lifecycle so the camera closes
        // with it.
        Preview preview = new Preview.Builder().build();
        CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT).build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        // Unbinding everything first releases the previous binding, so binding again on each
        // resume doesn't stack use cases.
        cameraProvider.unbindAll();

        ImageAnalysis imageAnalysis =
                new ImageAnalysis.Builder()
                        .setTargetResolution(new Size(IMAGE_WIDTH, IMAGE_HEIGHT))
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();

        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(getActivity()), image -> {
            // Each frame is closed at once; with KEEP_ONLY_LATEST, closing the frame lets the
            // camera deliver the next one.
            image.close();
        });

        imageCapture = new ImageCapture.Builder().build();


        camera = cameraProvider.bindToLifecycle(this, cameraSelector, imageCapture, imageAnalysis, preview);

        // Capture is possible from here on, now that imageCapture is bound.
        imageButton.setVisibility(View.VISIBLE);

        previewView.getPreviewStreamState().observe(this, streamState -> {
            if (streamState.equals(PreviewView.StreamState.STREAMING)) {
                float x = previewView.getX();
                float width = previewView.getWidth();
                float y = previewView.getY();
                float height = previewView.getHeight();
            }
        });

        progressBar.setVisibility(View.GONE);
    }

    @SuppressLint("RestrictedApi")
    private void focus(float x, float y) {
        MeteringPointFactory  factory = previewView.getMeteringPointFactory();
        //Tamaño 1/6
        float s = 1f/6f;
        MeteringPoint afPoint = factory.createPoint(x,y, s);
        MeteringPoint aePoint = factory.createPoint(x,y, 0.25f);
        FocusMeteringAction.Builder builder =  new FocusMeteringAction.Builder(afPoint, FocusMeteringAction.FLAG_AF);

        builder.addPoint(aePoint, FocusMeteringAction.FLAG_AE);
        Futures.addCallback(
                camera.getCameraControl().startFocusAndMetering(builder.build()),
                new FutureCallback<FocusMeteringResult>() {
                    @Override
                    public void onSuccess(FocusMeteringResult result) {
                        Log.w(getClass().toString(), "XXXX onSuccess");
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        throw new RuntimeException(t);
                    }
                }, CameraXExecutors.directExecutor());
    }

    /**
     * Opens the stored selfie file full size; it is attached only after showQr has made sure the
     * file is loaded or downloaded.
     */
    private View.OnClickListener selfieOnClickListener = view -> {
        ImageDialog imageDialog = new ImageDialog();
        imageDialog.setImagePath(cardBonusQr.getSelfieFileName());
        imageDialog.show(getActivity().getSupportFragmentManager(), "");
    };

    private void takeImage() {
        // INVISIBLE rather than GONE keeps the button's space, so the layout doesn't shift while
        // the capture runs.
        imageButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        File selfieImage = getActivity().getFileStreamPath(IMAGE_FILE_NAME);
        // The old file is deleted first, so what is decoded afterwards can only come from this
        // capture.
        selfieImage.delete();
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(selfieImage).build();
        imageCapture.takePicture(outputFileOptions, ContextCompat.getMainExecutor(getActivity()), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                // Rotation rewrites the file before it is decoded, so the scaled bitmap sent to
                // the server is already upright.
                rotateImageIfRequired();
                Bitmap image = BitmapFactory.decodeFile(getActivity().getFileStreamPath(IMAGE_FILE_NAME).getAbsolutePath());
                image = Utils.getScaledBitmap(image, IMAGE_WIDTH, IMAGE_HEIGHT);
                fetchQr(image);
            }

            @Override
            public void onError(ImageCaptureException exception) {
                // A failed capture shows a non-cancellable dialog that leaves the screen, so the
                // user has to reopen it to try again.
                MessageDialog messageDialog = new MessageDialog()
                        .setNegativeTitle(getActivity().getString(R.string.error))
                        .setMessage(exception.getLocalizedMessage())
                        .setNegative(getActivity().getString(R.string.close), () -> Utils.popFragment(getActivity()));
                messageDialog.setCancelable(false);
                messageDialog.show(getActivity().getSupportFragmentManager(), "");
            }
        });
    }

    /**
     * Reads the EXIF orientation of the captured file, treating a missing tag as normal. Only 90,
     * 180 and 270 degrees are turned; normal, mirrored or undefined orientations leave the file as
     * it is. A read failure is printed and the image is used unrotated.
     */
    private void rotateImageIfRequired() {
        try {
            ExifInterface exifInterface = new ExifInterface(getActivity().getFileStreamPath(IMAGE_FILE_NAME).getAbsolutePath());
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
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
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Decodes the whole file, rotates it with a filtered matrix and writes it back under the same
     * name, so the EXIF step and the later decode share one file. A 90 or 270 degree turn swaps
     * width and height. Both bitmaps are recycled here, so neither may be used after this call.
     */
    private void rotateImage(int degree) {
        Log.w(getClass().toString(), "degree: " + degree);
        Bitmap mImage = BitmapFactory.decodeFile(getActivity().getFileStreamPath(IMAGE_FILE_NAME).getAbsolutePath());
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedBitmap = Bitmap.createBitmap(mImage, 0, 0, mImage.getWidth(), mImage.getHeight(), matrix, true);
        mImage.recycle();

        Utils.bitmapToFile(getActivity(), rotatedBitmap, IMAGE_FILE_NAME);
        rotatedBitmap.recycle();
    }
}
