package mx.gob.dalviria.qrobus.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * Static helpers shared by the whole app: threads, fragments, images, files, dates and views.
 * Images named by a file name live in the app-private files folder (getFileStreamPath), and
 * decoded bitmaps are kept in a memory cache keyed by file name and requested size.
 */
public class Utils {

    /**
     * The pattern of the server's timestamps, for example "2024-03-01 17:05:00".
     */
    private static final String ISO_TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final int TIMEOUT = 45000;

    /**
     * Sized in kilobytes to an eighth of the heap the VM allows.
     */
    private static final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return Math.max(1, bitmap.getByteCount() / 1024);
                }
            };

    private static Handler mainHandler;

    private Utils() {
    }

    //region Threads

    /**
     * Runs the task on a new thread, which has no Looper. Use executeInMainThread to get back to
     * the UI.
     */
    public static void executeInBackgroundThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "Utils.background");
        thread.start();
    }

    /**
     * Posts the task to the main looper, even when called from the main thread, so it always runs
     * after the current message.
     */
    public static void executeInMainThread(Runnable runnable) {
        getMainHandler().post(runnable);
    }

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    //endregion

    //region Fragments

    /**
     * Replaces the fragment in the container. With addToBackStack the previous one comes back on
     * popFragment; without it the replaced fragment is gone for good.
     */
    public static void pushFragment(FragmentActivity activity, Fragment fragment, int containerId, boolean addToBackStack) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(containerId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // Network callbacks may push after the state was saved; losing that transaction is
        // better than crashing.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Pops the last transaction pushed with addToBackStack. Does nothing when the stack is empty.
     */
    public static void popFragment(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        activity.getSupportFragmentManager().popBackStack();
    }

    //endregion

    //region Images

    /**
     * Shows the app-private file fileName in imageView, decoded down to about width by height (a
     * size of 0 or less keeps the full size). Returns false, leaving the view as it was, when the
     * file is missing or cannot be decoded.
     */
    public static boolean loadImage(Activity activity, String fileName, ImageView imageView, int width, int height) {
        if (activity == null || fileName == null || fileName.length() == 0) {
            return false;
        }

        String key = getCacheKey(fileName, width, height);
        Bitmap bitmap = memoryCache.get(key);

        if (bitmap == null || bitmap.isRecycled()) {
            File file;
            try {
                file = activity.getFileStreamPath(fileName);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                return false;
            }
            if (!file.exists() || file.length() == 0) {
                return false;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            options.inSampleSize = getInSampleSize(options.outWidth, options.outHeight, width, height);
            options.inJustDecodeBounds = false;

            try {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            } catch (OutOfMemoryError error) {
                Log.w(Utils.class.toString(), "loadImage: out of memory for " + fileName);
                bitmap = null;
            }
            if (bitmap == null) {
                return false;
            }

            memoryCache.put(key, bitmap);
        }

        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
        return true;
    }

    /**
     * Shows the drawable resource resId in imageView, decoded down to about width by height.
     * Resources that are not bitmaps are set as they are.
     */
    public static void loadImage(Activity activity, ImageView imageView, int resId, int width, int height) {
        if (activity == null || imageView == null) {
            return;
        }

        String key = getCacheKey("res:" + resId, width, height);
        Bitmap bitmap = memoryCache.get(key);

        if (bitmap == null || bitmap.isRecycled()) {
            Resources resources = activity.getResources();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, resId, options);
            options.inSampleSize = getInSampleSize(options.outWidth, options.outHeight, width, height);
            options.inJustDecodeBounds = false;

            try {
                bitmap = BitmapFactory.decodeResource(resources, resId, options);
            } catch (Exception | OutOfMemoryError error) {
                bitmap = null;
            }

            if (bitmap == null) {
                imageView.setImageResource(resId);
                return;
            }

            memoryCache.put(key, bitmap);
        }

        imageView.setImageBitmap(bitmap);
    }

    /**
     * Downloads url into the app-private file fileName on a background thread, then, on the main
     * thread, shows it in imageView at about size and runs onFinish (which may be null). onFinish
     * also runs when the download fails; the view is then left as it was.
     */
    public static void downloadImage(Activity activity, String url, String fileName, Point size, ImageView imageView, Runnable onFinish) {
        executeInBackgroundThread(() -> {
            boolean isOk = false;

            if (activity != null && url != null && url.length() > 0 && fileName != null && fileName.length() > 0) {
                File file = null;
                File partFile = null;
                HttpURLConnection connection = null;
                try {
                    file = activity.getFileStreamPath(fileName);
                    partFile = activity.getFileStreamPath(fileName + ".part");

                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    connection.setInstanceFollowRedirects(true);

                    int status = connection.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        try (InputStream inputStream = connection.getInputStream();
                             OutputStream outputStream = new FileOutputStream(partFile)) {
                            IOUtils.copy(inputStream, outputStream);
                        }

                        // The file appears under its name only when complete, so loadImage never
                        // reads half a download.
                        if (file.exists()) {
                            file.delete();
                        }
                        isOk = partFile.renameTo(file);
                    } else {
                        Log.w(Utils.class.toString(), "downloadImage: " + url + " status: " + status);
                    }
                } catch (Exception ex) {
                    Log.w(Utils.class.toString(), "downloadImage: " + url + " ex: " + ex.getMessage());
                    ex.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (partFile != null && partFile.exists()) {
                        partFile.delete();
                    }
                }
            }

            boolean finalIsOk = isOk;
            executeInMainThread(() -> {
                try {
                    if (finalIsOk) {
                        int width = size != null ? size.x : 0;
                        int height = size != null ? size.y : 0;
                        removeBitmapFromMemoryCache(fileName, width, height);
                        loadImage(activity, fileName, imageView, width, height);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (onFinish != null) {
                    onFinish.run();
                }
            });
        });
    }

    /**
     * Drops the cached bitmap that loadImage decoded for this file name and size, so the next
     * load reads the file again.
     */
    public static void removeBitmapFromMemoryCache(String fileName, int width, int height) {
        memoryCache.remove(getCacheKey(fileName, width, height));
    }

    /**
     * Scales the bitmap down, keeping its proportions, so that it fits in maxWidth by maxHeight;
     * for example 1440x2560 into 720x1280 gives 720x1280 and 2000x1000 gives 720x360. A bitmap
     * that already fits, or null, is returned as it is.
     */
    public static Bitmap getScaledBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null || maxWidth <= 0 || maxHeight <= 0) {
            return bitmap;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxWidth && height <= maxHeight) {
            return bitmap;
        }

        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        int scaledWidth = Math.max(1, Math.round(width * scale));
        int scaledHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }

    /**
     * The bitmap as JPEG (quality 90) in Base64 without line breaks; "" for null.
     */
    public static String imageBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Writes the bitmap as JPEG (quality 90) to the app-private file fileName, replacing it.
     */
    public static void bitmapToFile(Context context, Bitmap bitmap, String fileName) {
        try (OutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static String getCacheKey(String fileName, int width, int height) {
        return fileName + "|" + width + "x" + height;
    }

    /**
     * The largest power of two that keeps the decoded image at least the requested size.
     */
    private static int getInSampleSize(int width, int height, int requestedWidth, int requestedHeight) {
        int inSampleSize = 1;
        if (width <= 0 || height <= 0 || requestedWidth <= 0 || requestedHeight <= 0) {
            return inSampleSize;
        }
        while ((width / (inSampleSize * 2)) >= requestedWidth && (height / (inSampleSize * 2)) >= requestedHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    //endregion

    //region Files

    /**
     * The app-private file fileName in Base64 without line breaks. An absolute path is read as
     * given. Returns "" when the file cannot be read.
     */
    public static String fileToBase64(Context context, String fileName) {
        try {
            File file = fileName.startsWith(File.separator) ? new File(fileName) : context.getFileStreamPath(fileName);
            try (InputStream inputStream = new FileInputStream(file)) {
                return Base64.encodeToString(IOUtils.toByteArray(inputStream), Base64.NO_WRAP);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * The content behind uri (a picked document, for example) in Base64 without line breaks.
     * Returns "" when it cannot be read.
     */
    public static String externalFileToBase64(Context context, Uri uri) {
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                return "";
            }
            return Base64.encodeToString(IOUtils.toByteArray(inputStream), Base64.NO_WRAP);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * The whole file as UTF-8 text.
     */
    public static String readFileContents(File file) throws IOException {
        try (InputStream inputStream = new FileInputStream(file)) {
            return new String(IOUtils.toByteArray(inputStream), StandardCharsets.UTF_8);
        }
    }

    //endregion

    //region Dates

    /**
     * Now in the "yyyy-MM-dd HH:mm:ss" pattern, in the default time zone.
     */
    public static String nowISOTimestampString() {
        return new SimpleDateFormat(ISO_TIMESTAMP_PATTERN, Locale.getDefault()).format(Calendar.getInstance().getTime());
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" text; null when the text is null or does not match.
     */
    public static Date getDateFromISOTimestampString(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(ISO_TIMESTAMP_PATTERN, Locale.getDefault()).parse(text);
        } catch (Exception ex) {
            return null;
        }
    }

    //endregion

    //region Views and device

    /**
     * dp converted to whole pixels for these resources' density.
     */
    public static int getPixels(Resources resources, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * The size in pixels of the display the activity is shown on.
     */
    public static Point getDisplaySize(Activity activity) {
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        return point;
    }

    public static ActivityManager.MemoryInfo getAvailableMemory(Activity activity) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
        }
        return memoryInfo;
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The versionName of this app; "" when it cannot be read.
     */
    public static String getApplicationVersion(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * HTML text as styled text; an empty text for null.
     */
    public static Spanned fromHtml(String html) {
        if (html == null) {
            return new SpannableString("");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Enables or disables the group and every view inside it, at any depth.
     */
    public static void setViewEnabled(ViewGroup viewGroup, boolean enabled) {
        viewGroup.setEnabled(enabled);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                setViewEnabled((ViewGroup) child, enabled);
            } else {
                child.setEnabled(enabled);
            }
        }
    }

    /**
     * Appends count index paths of the section, rows 0 to count - 1, to indexPaths.
     */
    public static void fillIndexPaths(ArrayList<ListViewDataSource.IndexPath> indexPaths, int section, int count) {
        for (int row = 0; row < count; row++) {
            indexPaths.add(new ListViewDataSource.IndexPath(section, row));
        }
    }

    //endregion
}
