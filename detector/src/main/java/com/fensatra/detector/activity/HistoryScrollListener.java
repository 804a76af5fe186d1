/*
 * Drives "load more" for the history list: when the user stops scrolling with the last item
 * visible and the adapter reports fade tips, it schedules one delayed history read on
 * Main2Activity. onScrolled records the last visible position in a static field that
 * onScrollStateChanged reads later. A static gate counter lets only one delayed load be pending at
 * a time. While the load starts, ViewPager paging is turned off and then back on.
 */
package com.fensatra.detector.activity;

import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.fensatra.detector.utils.Slog;

class HistoryScrollListener extends RecyclerView.OnScrollListener {
    final Main2Activity activity;

    HistoryScrollListener(Main2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Example: with 20 items and lastVisibleItem 19, 19 + 1 == 20, so the load path runs once
        // scrolling settles.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && activity.mAdapter.isFadeTips()
                && Main2Activity.lastVisibleItem + 1 == activity.mAdapter.getItemCount()) {
            // loadMoreGate is a gate. Only one load may be pending until the delayed task sets it
            // back to 0.
            if (Main2Activity.loadMoreGate.get() != 0) {
                return;
            }
            Main2Activity.loadMoreGate.getAndIncrement();
            // The load runs 10 ms later on mHandler. The gate stays nonzero until the last line of
            // that task.
            activity.mHandler.postDelayed(() -> {
                Log.d("HANDSET-LORA", "Reach to bottom ###########: " + Thread.currentThread().getId()
                        + ", frequency: " + activity.frequency);
                Slog.save("HANDSET-LORA", "[Reach to bottom =>] mReadingHistoryTimer Timeout, frequency: " + activity.frequency);
                Main2Activity.isTimedSendCMD.set(false);
                activity.mViewPager.setPagingEnabled(false);
                // A history read starts only while frequency is 0, and setting it to 1 blocks
                // further reads from this path.
                if (activity.frequency == 0) {
                    activity.frequency = 1;
                    activity.readHistoryRecord();
                }
                activity.mHandler2.postDelayed(() -> {
                    Log.v("HANDSET-LORA", "pageViewer enable after pageViewer blocked!!!");
                    activity.mViewPager.setPagingEnabled(true);
                }, 100);
                activity.mViewPager.setPagingEnabled(true);
                Main2Activity.loadMoreGate.set(0);
            }, 10);
            // Records the list size at the moment the load is scheduled, before the delayed read
            // adds anything.
            Main2Activity.curPosition = activity.mList.size();
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Keeps the static position current so the idle check above compares against the latest
        // layout.
        Main2Activity.lastVisibleItem = activity.mLayoutManager.findLastVisibleItemPosition();
    }
}
