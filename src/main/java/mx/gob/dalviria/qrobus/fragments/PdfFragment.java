/*
 * Shows the guide PDF whose address comes from Configuration.getGuideBook. download runs as soon
 * as the view exists and derives a local file name from the URL. If that file already holds data
 * it is shown at once; otherwise the URL's bytes are copied into it on a background thread and it
 * is handed to loadPdf on the main thread. loadPdf renders the file in a PDFView with horizontal
 * paging and hides the progress bar on the first render. A download, load or page failure shows a
 * dialog whose only button pushes CodeFragment.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Configuration;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.utils.Utils;

public class PdfFragment extends Fragment {

    private PDFView pdfView;

    private ProgressBar progressBar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pdf, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.pdfView = view.findViewById(R.id.pdfView);
        this.progressBar = view.findViewById(R.id.progressBar);

        this.download();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.getActivity().setTitle(R.string.guide);
        ((MainActivity)this.getActivity()).showActionBar();
        ((MainActivity)this.getActivity()).showBackButton();
        ((MainActivity)this.getActivity()).hideTabLayout();
    }

    private void download() {
        Configuration configuration = new Configuration(this.getActivity());
        String url = configuration.getGuideBook();
        String fileName;
        try {
            // URL-encoding turns the whole address into a single file name with no path separators
            // (each slash becomes %2F), so different guide URLs get different cache files.
            fileName = URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // getFileStreamPath points into the app's private files directory; the file itself is
        // created only when the download below opens it for writing.
        File file = getActivity().getFileStreamPath(fileName);
        // Any existing non-empty file counts as the cached guide and is shown without touching the
        // network, so a changed document at the same URL is not fetched again.
        if(file.exists() && file.length() > 0) {
            loadPdf(file);
            return;
        }
        // Android does not allow network reads on the main thread, so the copy runs in the
        // background and only the view work goes back to the main thread.
        Utils.executeInBackgroundThread(() -> {
            try {
                InputStream stream = (new URL(url)).openStream();
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                byte[] buffer = new byte[4096-1];
                int readBytes;
                // Each pass reads at most 4095 bytes and writes exactly the count read; the loop
                // ends when read returns -1 at the end of the stream.
                while ((readBytes = stream.read(buffer, 0, buffer.length)) > 0) {
                    fileOutputStream.write(buffer, 0, readBytes);
                }
                fileOutputStream.close();
                stream.close();
                System.gc();
                Utils.executeInMainThread(() -> {
                    loadPdf(file);
                });
            } catch (Exception e) {
                e.printStackTrace();
                // A partly written file would be taken as the cached guide next time.
                file.delete();
                // The dialog is built on the main thread because it uses the fragment manager; the
                // inner catch covers a fragment that has already left its activity.
                Utils.executeInMainThread(() -> {
                    try {
                        MessageDialog messageDialog = (new MessageDialog()).setNegativeTitle(this.getString(R.string.the_document_cannot_be_shown)).setNegative(this.getString(R.string.close), () -> {
                            CodeFragment codeFragment = new CodeFragment();
                            Utils.pushFragment(getActivity(), codeFragment, R.id.fragmentLayout, false);
                        });
                        messageDialog.setCancelable(false);
                        messageDialog.show(this.getActivity().getSupportFragmentManager(), "");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                });
            }
        });
    }

    private void loadPdf(File file) {
        try {
            // Load errors and per-page errors both lead to the same non-cancellable dialog, and
            // closing that dialog pushes CodeFragment.
            this.pdfView.fromFile(file)
                    .enableSwipe(true) // allows to block changing pages using swipe
                    .swipeHorizontal(true)
                    .enableDoubletap(true)
                    .defaultPage(0)
                    .onError(t -> {
                        MessageDialog messageDialog = (new MessageDialog()).setNegativeTitle(this.getString(R.string.the_document_cannot_be_shown)).setNegative(this.getString(R.string.close), () -> {
                            CodeFragment codeFragment = new CodeFragment();
                            Utils.pushFragment(getActivity(), codeFragment, R.id.fragmentLayout, false);
                        });
                        messageDialog.setCancelable(false);
                        messageDialog.show(this.getActivity().getSupportFragmentManager(), "");
                    })
                    .onPageError((page, t) -> {
                        MessageDialog messageDialog = (new MessageDialog()).setNegativeTitle(this.getString(R.string.the_document_cannot_be_shown)).setNegative(this.getString(R.string.close), () -> {
                            CodeFragment codeFragment = new CodeFragment();
                            Utils.pushFragment(getActivity(), codeFragment, R.id.fragmentLayout, false);
                        });
                        messageDialog.setCancelable(false);
                        messageDialog.show(this.getActivity().getSupportFragmentManager(), "");
                    })
                    .onRender((nbPages, pageWidth, pageHeight) -> {
                        // The progress bar stays up until the library reports a render, so it is
                        // still showing when loading fails.
                        this.progressBar.setVisibility(View.INVISIBLE);
                    })
                    .enableAnnotationRendering(false) // render annotations (such as comments, colors or forms)
                    .password(null)
                    .scrollHandle(null)
                    .enableAntialiasing(true) // improve rendering a little bit on low-res screens
                    .spacing(0) // in dp
                    .load();
        } catch (Exception e) {
            // Exceptions thrown while building the load request are only printed, and the progress
            // bar then stays visible.
            e.printStackTrace();
        }
    }
}
