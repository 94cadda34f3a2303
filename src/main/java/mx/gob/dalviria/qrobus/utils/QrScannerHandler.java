/*
 * Starts QrScannerActivity and reports a scanned value back to a listener through two local
 * broadcasts. launch stores the listener, clears any previous value and registers both receivers.
 * An INTENT_CAPTURE broadcast only records the QR_VALUE extra, and the later INTENT_CLOSE
 * broadcast unregisters both receivers and calls onScan with the recorded value if one arrived.
 * The listener therefore fires on close rather than on capture, and a close with no prior capture
 * gives no callback.
 */
package mx.gob.dalviria.qrobus.utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import mx.gob.dalviria.qrobus.QrScannerActivity;

public class QrScannerHandler {

	// Data
	public static final String INTENT_CAPTURE = "QrReaderHandler.INTENT_CAPTURE";
	public static final String INTENT_CLOSE = "QrReaderHandler.INTENT_CLOSE";
	public static final String QR_VALUE = "QrReaderHandler.QR_VALUE";

	// Data
	private FragmentActivity activity;
	private QrScannerHandlerListener qrScannerHandlerListener;
	/**
	 * Holds the captured value between the capture and close broadcasts; if several captures
	 * arrive, only the last one is reported.
	 */
	private String qrValue;

	// Broadcast Receivers
	private BroadcastReceiver captureBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A capture intent without the extra sets this to null, which suppresses the callback
			// on close.
			qrValue = intent.getStringExtra(QR_VALUE);
		}
	};
	private BroadcastReceiver closeBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregister receivers
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(captureBroadcastReceiver);
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(closeBroadcastReceiver);

			if (qrValue != null) {
				// Notify
				QrScannerHandler.this.qrScannerHandlerListener.onScan(qrValue);
			}
		}
	};

	public QrScannerHandler(FragmentActivity activity) {
		this.activity = activity;
	}

	// Launcher
	public interface QrScannerHandlerListener {
		void onScan(String value);
	}
	public void launch(QrScannerHandlerListener qrScannerHandlerListener) {
		// Data
		this.qrScannerHandlerListener = qrScannerHandlerListener;
		// Reset so a value from an earlier scan is not reported when this launch closes without a
		// new capture.
		this.qrValue = null;

		// Register receivers
		LocalBroadcastManager.getInstance(activity).registerReceiver(captureBroadcastReceiver, new IntentFilter(INTENT_CAPTURE));
		LocalBroadcastManager.getInstance(activity).registerReceiver(closeBroadcastReceiver, new IntentFilter(INTENT_CLOSE));

		ActivityManager.MemoryInfo memoryInfo = Utils.getAvailableMemory(activity);
		Log.w(this.getClass().toString(), "availMem: " + memoryInfo.availMem + " lowMemory: " + memoryInfo.lowMemory);

		// On low memory the receivers are removed at once and only a toast with the MemoryInfo
		// text appears, so the listener is never called for this launch.
		if (memoryInfo.lowMemory) {
			// No activity starts, so no close broadcast will remove the receivers
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(captureBroadcastReceiver);
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(closeBroadcastReceiver);

			// Show message
			Toast.makeText(activity,  memoryInfo.toString(), Toast.LENGTH_SHORT).show();
		} else {
			// Clear garbage
			System.gc();

			// Launch activity
			Intent intent = new Intent(activity, QrScannerActivity.class);
			activity.startActivity(intent);
		}
	}
}
