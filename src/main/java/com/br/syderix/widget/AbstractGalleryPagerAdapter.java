/*
 * Reuses page views for a pager: destroyItem detaches a page's view and stores it in a RecycleBin,
 * and instantiateItem takes the most recently stored view, or asks the subclass's onCreateView for
 * a new one when the bin is empty. The view is then added, given its page position and passed to
 * bindView. Because a recycled view may have shown any page before, bindView must set every part
 * that differs per page. The view itself serves as the page's key object.
 */
package com.br.syderix.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.br.syderix.L;

import java.util.ArrayList;

public abstract class AbstractGalleryPagerAdapter extends PagerAdapter {

    private static final String TAG = L.toLogTag(AbstractGalleryPagerAdapter.class);
    private RecycleBin mRecycleBin;
    private Context mContext;

    public AbstractGalleryPagerAdapter(Context context) {
        super();
        mContext = context;
        mRecycleBin = new RecycleBin();
        Log.d(TAG, "has ics " + UIUtils.hasICS());
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the key, so identity is the match.
        return view == object;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        // The View overloads cast and forward to the ViewGroup forms, so both paths share one
        // implementation.
        return instantiateItem((ViewGroup) container, position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cast requires the container to be this package's ViewPager; any other container
        // throws ClassCastException.
        ViewPager vp = (ViewPager) container;
        View view = mRecycleBin.get();
        Log.d(TAG, "restore item at position " + position + " complete " + (view != null));
        if (view == null) {
            view = onCreateView(mContext, vp, position);
        }
        container.addView(view);
        // A recycled view keeps the layout params from its last add, so every view's position is
        // set to the new page once it is attached.
        ViewPager.LayoutParams lp = (ViewPager.LayoutParams) view.getLayoutParams();
        lp.position = position;
        // Runs after addView and the position update, so the view is attached when bound; the
        // default does nothing.
        bindView(container, position, view);
        Log.d(TAG, "add item at " + position);
        return view;
    }

    public void debug() {
        Log.d(TAG, "recyclebin size " + mRecycleBin.size());
    }

    protected void bindView(ViewGroup container, int position, View view) {

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // The bin has no size limit, so it keeps every destroyed view until instantiateItem reuses
        // it.
        mRecycleBin.put(view);
        Log.d(TAG, "destory and recycle item at " + position);
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        destroyItem((ViewGroup) container, position, object);
    }

    protected abstract View onCreateView(Context context, ViewPager vp, int position);

    protected static class RecycleBin {

        private ArrayList<View> mElements;

        public RecycleBin() {
            mElements = new ArrayList<View>();
        }

        public void put(View object) {
            mElements.add(object);
        }

        public View get() {
            // Last in, first out; an empty bin returns null, which makes instantiateItem create a
            // new view.
            return mElements.size() == 0 ? null : mElements.remove(mElements.size() - 1);
        }

        public int size() {
            return mElements.size();
        }

    }

}
