/*
 * Replacement for AndroidPdfViewer 2.x's ScrollHandle (com.github.barteksc.pdfviewer), written for
 * this project because the package registry does not serve that library version. Not the library's
 * code.
 */
package com.github.barteksc.pdfviewer.scroll;

/**
 * A scroll handle drawn beside a PDFView. The replacement PDFView draws none, so the app may only
 * pass null (no handle).
 */
public interface ScrollHandle {
}
