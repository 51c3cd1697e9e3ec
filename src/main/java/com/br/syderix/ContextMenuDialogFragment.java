/*
 * Shows a list of menu labels in a frameless dialog pinned to the bottom of the screen at full
 * width, and reports the picked item. Callers fill the items through setMenuData or addMenuData,
 * or supply their own adapter, before the view is built; onActivityCreated then creates a default
 * adapter if none was set and attaches it with this fragment as click listener. A click looks the
 * item up in the item list by position, passes it to the listener if one is set and dismisses the
 * dialog.
 */
package com.br.syderix;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContextMenuDialogFragment extends AppCompatDialogFragment implements ContextMenuInterface, AdapterView.OnItemClickListener {
	private static final String TAG = L.toLogTag(ContextMenuDialogFragment.class); 
	
	static class ViewHolder
	{
	   TextView label;
	};
	
	public static interface OnContextMenuItemClickListener
	{
		void onContextMenuItemClick(MenuItemData menuItem);
	}
	
	private ListView mListView;
	private BaseAdapter mAdapter;
	private List<MenuItemData> mElementsData;
	private OnContextMenuItemClickListener mListener;

	public ContextMenuDialogFragment()
	{
		// Set in the constructor so the style is in place before onCreateDialog builds the dialog.
		setStyle(STYLE_NO_FRAME, R.style.AppThemeShareDialog);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// Anchors the window to the bottom edge and stretches it across the full width.
		lp.gravity = Gravity.FILL_HORIZONTAL | Gravity.BOTTOM ;
		dialog.getWindow().setAttributes(lp);
		return dialog;
	}

	public void setOnContextMenuItemClickListener(OnContextMenuItemClickListener l)
	{
		mListener = l;
	}
	
	public OnContextMenuItemClickListener getOnContextMenuItemClickListener() {
		return mListener;
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialogfragment_contextmenu, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// onActivityCreated, which runs after this, attaches the adapter to this list.
		mListView = view.findViewById(R.id.list);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 初始化adapter

		ensureAdapter();
		
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}
	
	/**
	 * Builds the default adapter only if none was set; an adapter given through setAdapter is
	 * kept. The item list is created empty when no data was given, so getCount returns 0.
	 */
	private void ensureAdapter()
	{
		if(null == mAdapter) {
			if(null == mElementsData) {
				// A growable list, so addMenuData can still add to it.
				mElementsData = new ArrayList<MenuItemData>();
			}
			mAdapter = new MenuItemAdapter();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item comes from the item list, not the adapter, so a custom adapter must keep the
		// same order.
		MenuItemData menuItemData = mElementsData.get(position);
		
		if(null != mListener) {
			mListener.onContextMenuItemClick(menuItemData);
		}
		
		// Dismisses after every click, with or without a listener.
		dismiss();
	}
	
	private class MenuItemAdapter extends BaseAdapter
	{

		@Override
		public int getCount() {
			return mElementsData.size();
		}

		@Override
		public Object getItem(int position) {
			return mElementsData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if(null == view)
			{
				view = getActivity().getLayoutInflater().inflate(R.layout.context_menuitem, parent, false);
			}
			ViewHolder holder = (ViewHolder) view.getTag();
			if(null == holder) {
				  holder = new ViewHolder();
				  holder.label = view.findViewById(R.id.label);
				  view.setTag(holder);
			}
			
			MenuItemData menuItem = mElementsData.get(position);
			// Only the label is shown; the id reaches the caller through the listener.
			holder.label.setText(menuItem.label);
			return view;
		}
	}

	@Override
	public void setAdapter(BaseAdapter adapter) {
		// Takes effect on the list only if called before onActivityCreated attaches the adapter.
		if(adapter != mAdapter)
		{
		   mAdapter = adapter;
		}
	}

	@Override
	public void setMenuData(List<MenuItemData> data) {
		 // Keeps the caller's list itself, so addMenuData later adds to that same list.
		 mElementsData = data;
	}

	@Override
	public void setMenuData(MenuItemData[] data) {
		 // Copied into a growable list, so addMenuData can add to it later.
		 setMenuData(new ArrayList<MenuItemData>(Arrays.asList(data)));
	}

	@Override
	public void addMenuData(String label, int id) {
		MenuItemData item = new MenuItemData(label, id);
		if(null == mElementsData)
		{
		   // growable list so that later items can be added
		   mElementsData = new ArrayList<MenuItemData>(Arrays.asList(item));
		} 
		else
		{
		   mElementsData.add(item);
		}
	}

	@Override
	public BaseAdapter getAdapter() {
		return mAdapter;
	}


}
