/*
 * Makes every child of the pager carry this file's LayoutParams subclass, whose public position
 * field can be read from outside the pager, as the gallery tests do.
 */
package com.br.syderix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * The support pager whose children carry their page index in {@link LayoutParams#position}.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class LayoutParams extends android.support.v4.view.ViewPager.LayoutParams {
        /**
         * Index of the page that the child shows.
         */
        public int position;

        public LayoutParams() {
            super();
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // The given params are dropped, not copied. A child added with another params type gets
        // fresh defaults, including a position of 0.
        return generateDefaultLayoutParams();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Rejecting any other params type makes the ViewGroup pass such params through
        // generateLayoutParams above when a child is added.
        return p instanceof LayoutParams && super.checkLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }
}
