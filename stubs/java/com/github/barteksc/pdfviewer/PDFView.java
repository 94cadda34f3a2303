/*
 * Replacement for AndroidPdfViewer 2.x's PDFView (com.github.barteksc.pdfviewer), written for this
 * project: the package registry does not serve that version (the fork it serves has other
 * listeners), and its native PDFium renderer cannot run under Robolectric. Not the library's code:
 * a view that checks and measures the document and calls the listeners, but draws no pages.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Opens a PDF file set up through fromFile(...)...load(). The file must exist and start with
 * "%PDF"; its pages are counted from the page objects, including those packed in compressed
 * object streams. The listeners are then called from the main looper: onRender with the page count
 * and the first page's size, or onError when the file cannot be opened or has no page. Nothing is
 * called once the view has left its window.
 */
public class PDFView extends View {

    private static final String TAG = "PDFView";
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern OBJECT_STREAM = Pattern.compile("/Type\\s*/ObjStm(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-+]?[0-9.]+)\\s+([-+]?[0-9.]+)\\s+([-+]?[0-9.]+)\\s+([-+]?[0-9.]+)\\s*\\]");
    private static final int MAX_INFLATED_BYTES = 16 * 1024 * 1024;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    private void load(Configurator configurator) {
        handler.removeCallbacksAndMessages(null);
        int pageCount;
        float[] pageSize;
        try {
            String contents = readDocument(configurator.file);
            pageCount = countMatches(PAGE_OBJECT, contents);
            if (pageCount == 0) {
                throw new IOException("no page found in " + configurator.file);
            }
            pageSize = firstMediaBox(contents);
        } catch (IOException | RuntimeException e) {
            handler.post(() -> {
                if (configurator.onErrorListener != null) {
                    configurator.onErrorListener.onError(e);
                } else {
                    Log.e(TAG, "load pdf error", e);
                }
            });
            return;
        }
        handler.post(() -> {
            if (configurator.onRenderListener == null) {
                return;
            }
            // The page is fitted to the view's width once the view has one.
            float width = pageSize[0];
            float height = pageSize[1];
            if (getWidth() > 0 && width > 0) {
                height = height * getWidth() / width;
                width = getWidth();
            }
            configurator.onRenderListener.onInitiallyRendered(pageCount, width, height);
        });
    }

    /**
     * The file's text (one char per byte) followed by the inflated text of its object streams.
     */
    private static String readDocument(File file) throws IOException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            throw new IOException("not a PDF document: " + file);
        }
        StringBuilder contents = new StringBuilder(text);
        Matcher objectStream = OBJECT_STREAM.matcher(text);
        while (objectStream.find()) {
            int keyword = text.indexOf("stream", objectStream.end());
            if (keyword < 0) {
                break;
            }
            int start = keyword + "stream".length();
            if (start < bytes.length && bytes[start] == '\r') {
                start++;
            }
            if (start < bytes.length && bytes[start] == '\n') {
                start++;
            }
            int end = text.indexOf("endstream", start);
            if (end < 0) {
                end = bytes.length;
            }
            contents.append('\n').append(inflate(bytes, start, end - start));
        }
        return contents.toString();
    }

    /**
     * The zlib data at bytes[offset..offset+length) inflated, or as much of it as is valid.
     */
    private static String inflate(byte[] bytes, int offset, int length) {
        Inflater inflater = new Inflater();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            inflater.setInput(bytes, offset, length);
            byte[] buffer = new byte[8192];
            while (!inflater.finished() && out.size() < MAX_INFLATED_BYTES) {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            Log.w(TAG, "skipping an object stream that is not Flate data", e);
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static int countMatches(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /**
     * Width and height in points of the first MediaBox, or {0, 0} when there is none.
     */
    private static float[] firstMediaBox(String contents) {
        Matcher matcher = MEDIA_BOX.matcher(contents);
        if (!matcher.find()) {
            return new float[]{0, 0};
        }
        try {
            float x1 = Float.parseFloat(matcher.group(1));
            float y1 = Float.parseFloat(matcher.group(2));
            float x2 = Float.parseFloat(matcher.group(3));
            float y2 = Float.parseFloat(matcher.group(4));
            return new float[]{Math.abs(x2 - x1), Math.abs(y2 - y1)};
        } catch (NumberFormatException e) {
            return new float[]{0, 0};
        }
    }

    /**
     * The settings of one load, made by fromFile. The display settings are accepted for the
     * library's sake; this view draws no pages, so they change nothing.
     */
    public class Configurator {

        private final File file;
        private OnErrorListener onErrorListener;
        private OnRenderListener onRenderListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        /**
         * Kept for the library's sake: pages are never drawn, so no page fails to draw.
         */
        public Configurator onPageError(OnPageErrorListener onPageErrorListener) {
            return this;
        }

        public Configurator onRender(OnRenderListener onRenderListener) {
            this.onRenderListener = onRenderListener;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator password(String password) {
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            return this;
        }

        public Configurator enableAntialiasing(boolean antialiasing) {
            return this;
        }

        /**
         * @param spacing the gap between pages, in dp
         */
        public Configurator spacing(int spacing) {
            return this;
        }

        /**
         * Opens the document; the listeners are called afterwards from the main looper.
         */
        public void load() {
            PDFView.this.load(this);
        }
    }
}
