/*
 * Replacement for AndroidPdfViewer 2.x's OnErrorListener (com.github.barteksc.pdfviewer), written
 * for this project because the package registry does not serve that library version. Not the
 * library's code.
 */
package com.github.barteksc.pdfviewer.listener;

/**
 * Told when the document cannot be opened.
 */
public interface OnErrorListener {

    void onError(Throwable t);
}
