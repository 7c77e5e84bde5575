/*
 * Adapter side of DragSortGridView: isReorderableItem must hold for both positions before a drag
 * swap.
 */
package com.minonix.iportal.view;

import android.widget.ListAdapter;

/**
 * DragSortGridView的适配器：说明哪些项可以拖动换位、哪些项可以删除。
 */
public interface DragReorderListAdapter extends ListAdapter {

	boolean isReorderableItem(int position);

	boolean isRemovableItem(int position);
}
