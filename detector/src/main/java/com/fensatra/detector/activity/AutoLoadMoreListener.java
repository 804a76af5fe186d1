package com.fensatra.detector.activity;

/**
 * The list control is passed back, so one listener can serve several lists.
 */
public interface AutoLoadMoreListener {

	/**
	 * 当开始加载下一页时，回调该方法
	 * 
	 * @param alv
	 *            列表控件
	 */
	void onLoadMoreBegin(final AutoLoadMoreListView alv);
}
