/*
 * Reacts to ViewPager page changes for Main2Activity, with pages 0 to 4 each resetting different
 * shared activity state. Page 0 restarts the system timer and every other position cancels it.
 * Each page then sets pageNumber, enables or disables paging and sets the static isTimedSendCMD
 * flag. Pages 2 to 4 also clear mList and counters; pages 2 and 3 then start a loading routine.
 */
package com.fensatra.detector.activity;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensatra.detector.R;
import com.fensatra.detector.utils.Slog;
import com.fensatra.detector.widget.CustomProgressBar;

class PageChangeListener implements ViewPager.OnPageChangeListener {
    final Main2Activity activity;

    PageChangeListener(Main2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.i("HANDSET-LORA", "onPageScrolled, position: " + position);
    }

    @Override
    public void onPageSelected(int position) {
        Log.i("HANDSET-LORA", "onPageSelected, current position:" + position);
        // This split runs before the per-page branches, so even an invalid position cancels the
        // system timer.
        if (position != 0) {
            activity.systemTimerCancel();
            activity.mViewPager.bringToFront();
        } else {
            activity.systemTimerStart();
            // A new click listener is set each time page 0 is selected, replacing the previous
            // one.
            activity.mModTimeTextView.setOnClickListener(view -> activity.onTimeChangeClickListener());
        }
        if (position == 0) {
            // Paging is locked on the home page unless homeStopSlide is true.
            if (activity.homeStopSlide == false)
                activity.mViewPager.setPagingEnabled(false);
            activity.pageNumber = 0;
        } else if (position == 1) {
            activity.pageNumber = 1;
            // Page 1 is the only position that turns timed command sending on. Pages 2, 3 and 4
            // either turn it off or leave it unchanged.
            Main2Activity.isTimedSendCMD.set(true);
            activity.mViewPager.setPagingEnabled(true);
        } else if (position == 2) {
            Main2Activity.isTimedSendCMD.set(false);
            // The old antecedents and the timeout counter are reset before loading starts, so the
            // new load begins with no earlier count.
            activity.clearDeviceAntecedents();
            activity.timeOutCount = 0;
            activity.deviceAntecedentsLoading();
            activity.mViewPager.setPagingEnabled(false);
            ImageView settingImagView = activity.findViewById(R.id.title_onClickSetting);
            settingImagView.setEnabled(false);
            activity.pageNumber = 2;
            // Detaching the adapter as well as clearing the list stops the RecyclerView from
            // binding rows that are gone.
            if (activity.mList.size() != 0) {
                activity.mList.clear();
                activity.mRecyclerView.setAdapter(null);
            }
        } else if (position == 3) {
            Button mButton = activity.findViewById(R.id.sample_interval_button);

            // Maps timeInterval to a label. For example, 10 shows R.string.min5. Only 2880 also
            // sets timeIntervalIndex to 4, and unknown values show "0".
            if (activity.timeInterval == 1) {
                mButton.setText(activity.getString(R.string.sec30));
            } else if (activity.timeInterval == 10) {
                mButton.setText(activity.getString(R.string.min5));
            } else if (activity.timeInterval == 120) {
                mButton.setText(activity.getString(R.string.hour1));
            } else if (activity.timeInterval == 1440) {
                mButton.setText(activity.getString(R.string.hour12));
            } else if (activity.timeInterval == 2880) {
                mButton.setText(activity.getString(R.string.hour24));
                activity.timeIntervalIndex = 4;
            } else
                mButton.setText("0");

            activity.mViewPager.setPagingEnabled(false);
            activity.pageNumber = 3;
            activity.count = 0;
            // Page 3 sets mReadingStart to 1 and page 4 sets it to 0, with count reset on both.
            activity.mReadingStart = 1;

            // Unlike pages 2 and 4, the adapter stays attached here while the list is emptied.
            if (activity.mList.size() != 0) {
                activity.mList.clear();
            }
            activity.index = -1;
            Main2Activity.isTimedSendCMD.set(false);
            // The timeout counter is zeroed before historyRecordsLoading starts.
            activity.historyTimeOutCount = 0;
            activity.historyRecordsLoading();
        } else if (position == 4) {

            activity.bInitDbOk = false;
            Slog.save("HANDSET-LORA", "initDatabase bInitDbOk to false");

            activity.pageNumber = 4;
            activity.count = 0;
            activity.mReadingStart = 0;
            Slog.save("HANDSET-LORA", "scroll to exportPage: " + position + ", set text to start export");

            // The export button, texts and progress bar are reset to the ready state each time
            // page 4 is shown, even after an earlier export.
            Button exportButton = activity.findViewById(R.id.start_export_btn);
            exportButton.setEnabled(true);
            exportButton.setText("开始导出");
            ((GradientDrawable) exportButton.getBackground()).setColor(Color.parseColor("#0099FF"));
            TextView textView = activity.findViewById(R.id.content1);
            textView.setText("导出需要一段时间，需要耐心等待");
            textView = activity.findViewById(R.id.content2);
            textView.setText(activity.getString(R.string.file_to_this));

            final CustomProgressBar mProgressBarHealthy = activity.findViewById(R.id.progress_bar_healthy);
            mProgressBarHealthy.setProgress(0);
            mProgressBarHealthy.setState(CustomProgressBar.STATE_PAUSE);

            ImageView settingImageView = activity.findViewById(R.id.title_onClickSetting4);
            // The lookup can return null, so the icon is disabled only when it is found.
            if (settingImageView == null) {
                Log.i("HANDSET-LORA", "title_onClickSetting4 null");
            } else {
                Log.i("HANDSET-LORA", "title_onClickSetting4 not null");
                settingImageView.setImageResource(R.mipmap.ic_settings2_disable);
                settingImageView.setEnabled(false);
            }

            if (activity.mList.size() != 0) {
                activity.mList.clear();
                activity.mRecyclerView.setAdapter(null);
            }
            activity.index = -1;
        } else {
            // Positions outside 0 to 4 are only logged here.
            Log.e("HANDSET-LORA", "Not valid position: " + position);
        }
    }
}
