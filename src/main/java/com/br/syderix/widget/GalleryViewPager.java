package com.br.syderix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pager of the image gallery: a page whose content can still pan takes the drag before the pager
 * turns the page.
 */
public class GalleryViewPager extends ViewPager {

    public interface InternallyScrollable {
        /**
         * Whether the content can still move for a horizontal drag of this sign.
         */
        boolean internallyScrollable(int delta);
    }

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (checkV && v instanceof InternallyScrollable) {
            return ((InternallyScrollable) v).internallyScrollable(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
