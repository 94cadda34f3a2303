/*
 * Launches CameraActivity to capture a photo or video and hands the result back to a
 * caller-supplied listener. The setters configure the mode before a launch call; launchForImage or
 * launchForVideo stores the target ImageView and listener, optionally asks camera versus gallery
 * through MessageDialog, and then launchCaptureActivity registers two local broadcast receivers
 * and starts the activity. An INTENT_CAPTURE broadcast carrying a file name under CAMERA_FILE_NAME
 * is handled by captureBroadcastReceiver, and an INTENT_CLOSE broadcast unregisters both
 * receivers. The isVideo flag decides which listener the capture receiver calls.
 */
package mx.gob.dalviria.qrobus.utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import mx.gob.dalviria.qrobus.CameraActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;

public class CameraHandler {

	// Data
	public static final String INTENT_CAPTURE = "CameraImageHandler.INTENT_CAPTURE";
	/**
	 * Apart from the low-memory branch, receiving this action is the only path in this class that
	 * unregisters the receivers.
	 */
	public static final String INTENT_CLOSE = "CameraImageHandler.INTENT_CLOSE";
	public static final String CAMERA_FILE_NAME = "CameraImageHandler.CAMERA_FILE_NAME";

	// Params
	private static int IMAGE_WIDTH = 720;
	/**
	 * Target size given to Utils.getScaledBitmap for the photo passed to the listener, and one of
	 * the two sizes cleared from the memory cache.
	 */
	private static int IMAGE_HEIGHT = 1280;
	private boolean useGallery;
	/**
	 * Read when the capture broadcast arrives rather than at launch, so changing it between launch
	 * and capture changes which branch runs and which listener must be set.
	 */
	private boolean isVideo;
	private String cameraButtonText;
	private String galleryButtonText;
	private String cancelText;

	// Data
	private FragmentActivity activity;
	private CameraImageHandlerListener cameraImageHandlerListener;
	private CameraVideoHandlerListener cameraVideoHandlerListener;
	private ImageView imageView;

	// Broadcast receiver
	private BroadcastReceiver captureBroadcastReceiver = new BroadcastReceiver() {
        // The file name is resolved with getFileStreamPath, so the file is looked up in the app's
        // private files directory.
        @Override
		public void onReceive(Context context, Intent intent) {
            // Free memory before loading
            System.gc();

            String fileName = intent.getStringExtra(CAMERA_FILE_NAME);
            if (isVideo) {
				if (imageView != null) {
					try {
						MediaMetadataRetriever retriever = new MediaMetadataRetriever();
						retriever.setDataSource(context.getFileStreamPath(fileName).getAbsolutePath());

						// Duration comes back in milliseconds; a missing value makes parseLong
						// throw, which lands in the catch below and skips the thumbnail, and a
						// zero duration leaves the view unchanged.
						long time = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

						if (time > 0) {
							// Show the frame at the end of the video as thumbnail
							Bitmap bitmap = retriever.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
							// getFrameAtTime takes microseconds, hence the multiplication by 1000:
							// a 4000 ms clip asks for the sync frame nearest 4,000,000 µs.
							imageView.setImageBitmap(bitmap);
						}
						retriever.release();
					} catch (Throwable t) {
						// Hand the error to the default uncaught exception handler
						Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
					}
				}
				// Called whether or not a thumbnail was shown, and also when imageView is null;
				// this needs launchForVideo to have set the video listener.
				cameraVideoHandlerListener.onCapture(fileName);
			} else {
				// Remove previous bitmaps
				Utils.removeBitmapFromMemoryCache(fileName, imageView.getWidth(), imageView.getHeight());
				// Drops cached entries for this file name at both sizes this branch works with,
				// the view's size passed to loadImage and the 720x1280 image size; this branch
				// needs a non-null imageView.
				Utils.removeBitmapFromMemoryCache(fileName, IMAGE_WIDTH, IMAGE_HEIGHT);

				// Load bitmap
				Bitmap bitmap = Utils.getScaledBitmap(BitmapFactory.decodeFile(context.getFileStreamPath(fileName).getAbsolutePath()), IMAGE_WIDTH, IMAGE_HEIGHT);

				// The decoded file is scaled to 720x1280 by Utils.getScaledBitmap, and this scaled
				// bitmap, not what loadImage puts in the view, is what the listener receives.
				Log.w(this.getClass().toString(), "bitmap.getWidth(): " + bitmap.getWidth() + " bitmap.getHeight(): " + bitmap.getHeight());

				// Load image
				Utils.loadImage(activity, fileName, imageView, imageView.getWidth(), imageView.getHeight());

				// Notify
				cameraImageHandlerListener.onCapture(bitmap);
			}
		}
	};
	/**
	 * Registered together with the capture receiver and removing both, so capture broadcasts are
	 * ignored after a close until the next launch registers them again.
	 */
	private BroadcastReceiver closeBroadcastReceiver = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {
			// Unregister receivers
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(captureBroadcastReceiver);
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(closeBroadcastReceiver);
		}
	};

	/**
	 * The activity supplies the context for broadcasts, strings, the dialog's fragment manager and
	 * starting CameraActivity.
	 */
	public CameraHandler(FragmentActivity activity) {
		// Data
		this.activity = activity;
	}

	// Params
	public void setCameraButtonText(String cameraButtonText) {
		this.cameraButtonText = cameraButtonText;
	}
	public void setGalleryButtonText(String galleryButtonText) {
		this.galleryButtonText = galleryButtonText;
	}
	public void setCancelText(String cancelText) {
		this.cancelText = cancelText;
	}
	public void setUseGallery(boolean useGallery) {
		this.useGallery = useGallery;
	}
	public void setVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}

	// Launcher
	public interface CameraImageHandlerListener {
		void onCapture(Bitmap bitmap);
	}
	public void launchForImage(ImageView imageView, CameraImageHandlerListener cameraImageHandlerListener) {
		// Data
		this.imageView = imageView;
		this.cameraImageHandlerListener = cameraImageHandlerListener;

		// With the gallery option the dialog decides the source: the first button passes false for
		// the camera, the second true for the gallery, and nothing launches until one of those
		// callbacks runs.
		if (useGallery) {
			// Show dialog
            new MessageDialog().setTitle(activity.getString(R.string.select_image_source)).setPositive1(activity.getString(R.string.use_camera), () -> launchCaptureActivity(false)).setPositive2(activity.getString(R.string.use_gallery), () -> launchCaptureActivity(true)).show(activity.getSupportFragmentManager(), "");
		} else {
			// Launch activity directly
			launchCaptureActivity(false);
		}

	}

	public interface CameraVideoHandlerListener {
		void onCapture(String fileName);
	}
	public void launchForVideo(ImageView imageView, CameraVideoHandlerListener cameraVideoHandlerListener) {
		// Data
		this.imageView = imageView;
		this.cameraVideoHandlerListener = cameraVideoHandlerListener;

		if (useGallery) {
			// Show dialog
            new MessageDialog().setTitle(activity.getString(R.string.select_video_source)).setPositive1(activity.getString(R.string.use_camera), () -> launchCaptureActivity(false)).setPositive2(activity.getString(R.string.use_gallery), () -> launchCaptureActivity(true)).show(activity.getSupportFragmentManager(), "");
		} else {
			// Launch activity directly
			launchCaptureActivity(false);
		}
	}

	/**
	 * The parameter is the source chosen for this launch and shadows the field; the field only
	 * decides whether the choice dialog is shown.
	 */
	private void launchCaptureActivity(boolean useGallery) {
		// Register receivers
		LocalBroadcastManager.getInstance(activity).registerReceiver(captureBroadcastReceiver, new IntentFilter(INTENT_CAPTURE));
		LocalBroadcastManager.getInstance(activity).registerReceiver(closeBroadcastReceiver, new IntentFilter(INTENT_CLOSE));

		// Receivers are already registered at this point; when lowMemory is set the launch is
		// abandoned and the toast shows the raw MemoryInfo text.
		ActivityManager.MemoryInfo memoryInfo = Utils.getAvailableMemory(activity);
		Log.w(this.getClass().toString(), "availMem: " + memoryInfo.availMem + " lowMemory: " + memoryInfo.lowMemory);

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
			Intent intent = new Intent(activity, CameraActivity.class);
			// The activity gets the per-launch source together with the isVideo field.
			intent.putExtra(CameraActivity.EXTRA_USE_GALLERY, useGallery);
			intent.putExtra(CameraActivity.EXTRA_IS_VIDEO, isVideo);
			activity.startActivity(intent);
		}
	}


}
