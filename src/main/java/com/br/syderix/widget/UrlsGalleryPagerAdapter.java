/*
 * Abstract gallery adapter whose pages are indexed by a list of URL strings. The page count is the
 * list size, and getUrl gives the URL for a page position.
 */
package com.br.syderix.widget;

import android.content.Context;
import android.view.View;

import com.br.syderix.L;

import java.util.List;

public abstract class UrlsGalleryPagerAdapter extends
	AbstractGalleryPagerAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = L.toLogTag(UrlsGalleryPagerAdapter.class);

    private List<String> mElementsUrl;

    public UrlsGalleryPagerAdapter(Context context, List<String> elementsUrl) {
	super(context);
	mElementsUrl = elementsUrl;
    }

    /**
     * Positions outside 0 to size minus 1 throw IndexOutOfBoundsException from the list.
     */
    public String getUrl(int position) {
	return mElementsUrl.get(position);
    }

    @Override
    public int getCount() {
	return mElementsUrl.size();
    }

    @Override
    protected View onCreateView(Context context, ViewPager parent, int position) {
	return null;
    }

}
