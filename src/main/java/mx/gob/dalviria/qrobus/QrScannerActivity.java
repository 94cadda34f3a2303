package mx.gob.dalviria.qrobus;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import mx.gob.dalviria.qrobus.utils.QrScannerHandler;

public class QrScannerActivity extends AppCompatActivity implements ZBarScannerView.ResultHandler {
    /**
     * Used only to match the result in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 1234;

    private ZBarScannerView mScannerView;
    private boolean werePermissionsAsked;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        mScannerView = new ZBarScannerView(this);    // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is registered in onResume and the camera stopped in onPause, so the camera
        // is held only while the activity is in front.
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Sent on every destroy, including after a successful scan. Receivers see INTENT_CAPTURE
        // before INTENT_CLOSE, or only INTENT_CLOSE when the user leaves without scanning.
        Intent intent = new Intent(QrScannerHandler.INTENT_CLOSE);
        LocalBroadcastManager.getInstance(QrScannerActivity.this).sendBroadcast(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If the permission is denied, the camera stays off. When the prompt paused the activity,
        // onResume starts the camera, so it is not started here as well.
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            // The arrays are empty when the permission request was interrupted
            if (permissions.length > 0 && grantResults.length > 0
                    && permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            }
        }
    }

    @Override
    public void handleResult(Result result) {
        // One scan per launch: the value is broadcast and then the activity finishes.
        Intent intent = new Intent(QrScannerHandler.INTENT_CAPTURE);
        intent.putExtra(QrScannerHandler.QR_VALUE, result.getContents());
        LocalBroadcastManager.getInstance(QrScannerActivity.this).sendBroadcast(intent);

        finish();
    }

    private void startCamera() {
        // Without camera permission this only requests it, once per launch. Once it is granted, the
        // camera is started when the activity resumes.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!werePermissionsAsked) {
                werePermissionsAsked = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA_PERMISSION);
            }
        } else {
            mScannerView.startCamera();
        }
    }
}
