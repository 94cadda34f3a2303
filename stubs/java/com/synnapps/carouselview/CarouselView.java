/*
 * Replacement for CarouselView (com.synnapps:carouselview), written for this project because the
 * package registry does not serve that library. Not the library's code: a FrameLayout holding an
 * androidx ViewPager whose pages come from a ViewListener; it has no indicator and no auto-play.
 */
package com.synnapps.carouselview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A swipeable row of pages. Set the ViewListener, then the page count; each page view is asked of
 * the listener when the pager needs it.
 */
public class CarouselView extends FrameLayout {

    private final ViewPager viewPager;
    private ViewListener viewListener;
    private int pageCount;

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    /**
     * Sets the number of pages and rebuilds them from the ViewListener, starting at the first.
     */
    public void setPageCount(int pageCount) {
        if (pageCount < 0) {
            throw new IllegalArgumentException("page count must not be negative: " + pageCount);
        }
        this.pageCount = pageCount;
        viewPager.setAdapter(new PageAdapter());
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    /**
     * Scrolls to the page at position; listeners get onPageSelected when it changes.
     */
    public void setCurrentItem(int position) {
        viewPager.setCurrentItem(position);
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPager.addOnPageChangeListener(listener);
    }

    private class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageCount;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            if (viewListener == null) {
                throw new IllegalStateException("CarouselView has no ViewListener to make page " + position);
            }
            View page = viewListener.setViewForPosition(position);
            if (page == null) {
                throw new IllegalStateException("the ViewListener made no view for page " + position);
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
