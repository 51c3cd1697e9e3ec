/*
 * Backs a gallery pager with a list of Parcelable items, so the page count and the item for each
 * page come straight from that list.
 */
package com.br.syderix.widget;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;

import java.util.ArrayList;

public class ListGalleryPagerAdapter extends AbstractGalleryPagerAdapter {

    private ArrayList<? extends Parcelable> mList;

    public ListGalleryPagerAdapter(Context context,
	    ArrayList<? extends Parcelable> list) {
	super(context);
	mList = list;
    }

    /**
     * Positions outside 0 to size minus 1 throw IndexOutOfBoundsException from the list.
     */
    public Object getItem(int position) {
	return mList.get(position);
    }

    @Override
    public int getCount() {
	return mList.size();
    }

    @Override
    protected View onCreateView(Context context, ViewPager parent, int position) {
	return null;
    }
}
