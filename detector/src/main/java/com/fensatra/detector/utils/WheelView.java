/*
 * A vertical picker built from a ScrollView holding one column of TextViews. setItems builds the
 * rows and sizes the view to 2 * offset + 1 rows. Both a finger lift (through the mSettle poller)
 * and setSeletion end in select. select clamps the index, recolours the rows, and then posts a
 * smooth scroll followed by the listener call. Row i of the list holds item i - offset, so item k
 * is centred when scrollY equals k * mItemHeight.
 */
package com.fensatra.detector.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling picker: offset blank rows above and below the items, so 2 * offset + 1 rows show
 * and the middle one is the selection. When a scroll comes to rest the wheel snaps to the nearest
 * item and tells the listener; so does setSeletion, once the wheel has moved there.
 */
public class WheelView extends ScrollView {

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    private final LinearLayout mViews;
    private final List<String> mItems = new ArrayList<>();
    /**
     * The offset is read when setItems builds the rows, so set it before calling setItems.
     */
    private int mOffset = 1;
    private int mSelectedIndex;
    private int mItemHeight;
    private OnWheelViewListener mListener;
    /**
     * Polls scrollY every 50 ms until two consecutive readings match, which marks the end of the
     * fling. lastY then goes back to -1 for the next gesture.
     */
    private final Runnable mSettle = new Runnable() {
        int lastY = -1;

        @Override
        public void run() {
            if (getScrollY() != lastY) {
                lastY = getScrollY();
                postDelayed(this, 50);
                return;
            }
            lastY = -1;
            // Rounds to the nearest item. For example, with mItemHeight 60 and scrollY 130, 130 /
            // 60 is about 2.17, so index 2 is chosen.
            select(mItemHeight == 0 ? 0 : Math.round(getScrollY() / (float) mItemHeight));
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        mViews = new LinearLayout(context);
        mViews.setOrientation(LinearLayout.VERTICAL);
        addView(mViews);
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    public void setItems(List<String> items) {
        mItems.clear();
        mItems.addAll(items);
        mViews.removeAllViews();
        // For example, 5 items with offset 1 give 7 rows, and rows 0 and 6 are blank.
        for (int i = 0; i < mItems.size() + 2 * mOffset; i++) {
            boolean blank = i < mOffset || i >= mItems.size() + mOffset;
            TextView tv = new TextView(getContext());
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            int pad = Utils.dp2px(getContext(), 10);
            tv.setPadding(pad, pad, pad, pad);
            tv.setText(blank ? "" : mItems.get(i - mOffset));
            mViews.addView(tv);
        }
        TextView first = (TextView) mViews.getChildAt(0);
        first.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // Each row shares the same text size and padding, so the height measured from the first
        // row serves as the height for all rows.
        mItemHeight = first.getMeasuredHeight();
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                mItemHeight * (2 * mOffset + 1)));
        paintSelection();
    }

    public void setSeletion(int position) {
        select(position);
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        mListener = listener;
    }

    private void select(int index) {
        // An empty list clamps to 0 through max(0, -1). In that case the listener is skipped.
        mSelectedIndex = Math.max(0, Math.min(index, mItems.size() - 1));
        paintSelection();
        // Told when the wheel has moved there, so a listener set just after setSeletion hears it.
        post(() -> {
            // Posting this defers the scroll until after pending layout. This matters right after
            // setItems, before the rows have their final positions.
            smoothScrollTo(0, mSelectedIndex * mItemHeight);
            if (mListener != null && !mItems.isEmpty()) {
                mListener.onSelected(mSelectedIndex, mItems.get(mSelectedIndex));
            }
        });
    }

    private void paintSelection() {
        // Child indexes include the blank rows above the items, so the selected row is
        // mSelectedIndex + mOffset.
        for (int i = 0; i < mViews.getChildCount(); i++) {
            ((TextView) mViews.getChildAt(i)).setTextColor(
                    i == mSelectedIndex + mOffset ? Color.parseColor("#0288CE") : Color.GRAY);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // Removing the callback first keeps only one poller queued when several lifts arrive
            // within 50 ms.
            removeCallbacks(mSettle);
            postDelayed(mSettle, 50);
        }
        return super.onTouchEvent(ev);
    }
}
