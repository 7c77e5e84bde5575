package com.minonix.iportal.view;

/**
 * DragSortGridView的回调：点击、长按、编辑按钮、拖动换位和拖动结束。
 */
public interface DragReorderListener {

	/**
	 * 开始拖动某一项（由长按触发）
	 */
	void onItemLongClicked(int position);

	/**
	 * 点击了某一项中的编辑按钮（setDragReorderListener传入的控件id）
	 */
	void onEditAction(int position);

	/**
	 * 点击某一项；点在空白处时为GridView.INVALID_POSITION
	 */
	void onItemClicked(int position);

	/**
	 * 拖动中的一项从fromPosition换到了toPosition，数据已重排
	 */
	void onReorder(int fromPosition, int toPosition);

	/**
	 * 拖动结束
	 */
	void onDragEnded();
}
