/*
 * Replacement for AndroidPdfViewer 2.x's OnRenderListener (com.github.barteksc.pdfviewer), written
 * for this project because the package registry does not serve that library version (later
 * versions drop the page size arguments). Not the library's code.
 */
package com.github.barteksc.pdfviewer.listener;

/**
 * Told once, when the opened document is first shown.
 */
public interface OnRenderListener {

    /**
     * @param nbPages the number of pages
     * @param pageWidth the first page's width as shown, in pixels
     * @param pageHeight the first page's height as shown, in pixels
     */
    void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight);
}
