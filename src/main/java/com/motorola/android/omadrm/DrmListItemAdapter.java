/*
 * Serves a list of DrmListItem objects to a list view by position, using the position as the item
 * id. setListItems must be called before the list asks for a count, because getCount reads the
 * list directly. The list is held by reference, so later changes to it show on the next redraw.
 */
package com.motorola.android.omadrm;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Feeds the expired list: one DrmListItemView a row, built anew for each call of getView.
 */
public class DrmListItemAdapter extends BaseAdapter {

	private Context mContext;
	private List<DrmListItem> mItems;

	public DrmListItemAdapter(Context context) {
		mContext = context;
	}

	public void setListItems(List<DrmListItem> lit) {
		mItems = lit;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return new DrmListItemView(mContext, mItems.get(position));
	}
}
