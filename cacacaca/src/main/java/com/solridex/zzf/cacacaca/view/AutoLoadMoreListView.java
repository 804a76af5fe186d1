/*
 * Turns reaching the bottom into one request at a time. onScroll sets mLoading before calling
 * onLoadMoreBegin, and nothing further is asked until loadMoreComplete clears it.
 */
package com.solridex.zzf.cacacaca.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.solridex.zzf.cacacaca.R;

/**
 * A list that asks its listener for more rows when its last row comes into view, while more are
 * to be had (setShowLoadMore, which also shows the loading footer) and no load is running.
 */
public class AutoLoadMoreListView extends ListView implements AbsListView.OnScrollListener {
    private AutoLoadMoreListener mLoadMoreListener;
    private final TextView mFooter;
    private boolean mShowLoadMore;
    private boolean mLoading;

    public AutoLoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFooter = new TextView(context);
        mFooter.setText(R.string.error_view_loading);
        mFooter.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        mFooter.setVisibility(View.GONE);
        // The footer counts in totalItemCount even while GONE, so the bottom is reached when it
        // comes into view.
        addFooterView(mFooter, null, false);
        // A ListView keeps one scroll listener, so setting another elsewhere stops loading.
        setOnScrollListener(this);
    }

    public void setLoadMoreListener(AutoLoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    public void setShowLoadMore(boolean show) {
        mShowLoadMore = show;
        mFooter.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Must be called after every load, failed ones too, or no further request is made.
     */
    public void loadMoreComplete() {
        mLoading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // E.g. first 10, 5 visible, total 15 gives 15 >= 15, so it fires.
        if (mShowLoadMore && !mLoading && mLoadMoreListener != null && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            // Set before the call, so a scroll raised inside the listener can't start a second
            // load.
            mLoading = true;
            mLoadMoreListener.onLoadMoreBegin(this);
        }
    }
}
