/*
 * A ListView that listens to its own scrolling: when the last item comes into view while load-more
 * is on, no load is pending and a listener is set, it sets a loading flag and calls the listener
 * once. Further scrolls do nothing until loadMoreComplete clears the flag. The footer is added
 * once, is not selectable, and only its visibility follows setShowLoadMore.
 */
package com.fensatra.detector.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatra.detector.R;

/**
 * A list that asks its listener for the next page once it reaches its end while more may load,
 * showing a footer until loadMoreComplete.
 */
public class AutoLoadMoreListView extends ListView implements AbsListView.OnScrollListener {
    private final TextView mFooter;
    private AutoLoadMoreListener mListener;
    private boolean mShowLoadMore;
    private boolean mLoading;

    public AutoLoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFooter = new TextView(context);
        mFooter.setGravity(Gravity.CENTER);
        mFooter.setPadding(0, 24, 0, 24);
        mFooter.setText(R.string.error_view_loading);
        addFooterView(mFooter, null, false);
        mFooter.setVisibility(GONE);
        setOnScrollListener(this);
    }

    public void setLoadMoreListener(AutoLoadMoreListener listener) {
        mListener = listener;
    }

    public void setShowLoadMore(boolean show) {
        mShowLoadMore = show;
        mFooter.setVisibility(show ? VISIBLE : GONE);
    }

    public void loadMoreComplete() {
        mLoading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount > 0 keeps an empty list from asking for a page.
        if (mShowLoadMore && !mLoading && mListener != null && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            mLoading = true;
            mListener.onLoadMoreBegin(this);
        }
    }
}
