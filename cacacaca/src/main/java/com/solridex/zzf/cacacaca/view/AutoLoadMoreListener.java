/*
 * Single-method callback that receives the AutoLoadMoreListView when its load-more step begins.
 */
package com.solridex.zzf.cacacaca.view;

public interface AutoLoadMoreListener {

    void onLoadMoreBegin(AutoLoadMoreListView listView);

}
