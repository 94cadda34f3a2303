/*
 * Replacement for CarouselView's ViewListener (com.synnapps:carouselview), written for this project
 * because the package registry does not serve that library. Not the library's code.
 */
package com.synnapps.carouselview;

import android.view.View;

/**
 * Makes the page views of a CarouselView.
 */
public interface ViewListener {

    /**
     * A new view for the page at position (0-based); the carousel adds it to its pager.
     */
    View setViewForPosition(int position);
}
