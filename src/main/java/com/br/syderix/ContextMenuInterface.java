package com.br.syderix;

import android.widget.BaseAdapter;

import java.util.List;

public interface ContextMenuInterface{
	
	/**
	 * The label is what the default adapter shows. The id is passed unchanged to the click
	 * listener.
	 */
	public static class MenuItemData
	{
		public String label;
		public int id;
		
		public MenuItemData(String label, int id) {
			this.label = label;
			this.id = id;
		}
	}

	/*
	 * Set custom adapter
	 */
	public void setAdapter(BaseAdapter adapter);
	/*
	 * Set menuItemData by list
	 */
	public void setMenuData(List<MenuItemData> data);
	
	
	/*
	 * Set menuItemData by array
	 */
	public void setMenuData(MenuItemData[] data);
	
	/*
	 * Add menuItemData by label and id
	 */
	public void addMenuData(String label, int id);
	
	/*
	 * return adapter
	 */
	public BaseAdapter getAdapter();

}
