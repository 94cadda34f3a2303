/*
 * Replacement for AndroidPdfViewer 2.x's OnPageErrorListener (com.github.barteksc.pdfviewer),
 * written for this project because the package registry does not serve that library version. Not
 * the library's code.
 */
package com.github.barteksc.pdfviewer.listener;

/**
 * Told when one page of an opened document cannot be shown.
 */
public interface OnPageErrorListener {

    /**
     * @param page the 0-based page
     */
    void onPageError(int page, Throwable t);
}
