/*
 * Lists the files found under ExcelMa's save path, lets the user select several, and after a
 * confirmation passes them to ExcelMa.onReadClick on a worker thread while an ExportProgressDialog
 * shows progress. isRecovering blocks the back key while a run is active. recoverStatus decides
 * whether a dialog button stops the run or closes the screen. The adapter keys selections by list
 * position in a TreeMap, so the chosen files come back in list order.
 */
package com.solridex.zzf.cacacaca.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solridex.zzf.cacacaca.R;
import com.solridex.zzf.cacacaca.utils.DateUtils;
import com.solridex.zzf.cacacaca.utils.ExcelMa;
import com.solridex.zzf.cacacaca.utils.PersistHelper;
import com.solridex.zzf.cacacaca.utils.Slog;
import com.solridex.zzf.cacacaca.utils.ToastHelper;
import com.solridex.zzf.cacacaca.view.ExportProgressDialog;
import com.solridex.zzf.cacacaca.view.LinearLayoutManagerCus;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataRecoverActivity extends BaseActivity {
    private RecyclerView mRecyclerView;
    private FileListAdapter myAdapter;
    List<File> mFiles;
    private TextView buttonOk;
    ExportProgressDialog mExportProgressDialog;
    /**
     * Set to true when recoverExcel starts a run; only the finish callback clears it.
     */
    boolean isRecovering = false;
    /**
     * Starts true, is set true again by every progress callback and false by finish. While it is
     * true, dialog buttons call excelMa.stopExport().
     */
    boolean recoverStatus = true;
    ExcelMa excelMa = new ExcelMa();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowBrightness(1.0f);
        setWindowBackLightFlag(true);
        setContentView(R.layout.activity_recover_data);

        TextView tvTitle = findViewById(R.id.title_text);
        ImageView ivBack = findViewById(R.id.title_back);
        tvTitle.setText(R.string.data_recovery);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(view -> onBackPressed());

        buttonOk = findViewById(R.id.btn_sure);
        // Does nothing when no row is selected, so the confirmation only appears with at least one
        // file.
        buttonOk.setOnClickListener(v -> {
            List<File> files = myAdapter.getSelectItems();
            if (files.size() > 0) {
                showRecoverConfirm(files);
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManagerCus(this));
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // Rows removed from the list animate out over 1000 ms.
        itemAnimator.setRemoveDuration(1000);
        mRecyclerView.setItemAnimator(itemAnimator);

        getLocalFiles();
    }

    /**
     * Returns at once for a null or empty list. ExcelMa's callbacks arrive on the worker thread.
     * Progress goes through showExportProgress, which posts to the UI thread, and error posts its
     * own dialog work the same way.
     */
    final void recoverExcel(List<File> selectedFiles) {
        if (selectedFiles != null) {
            Log.i("ExcelMa", "recoverExcel, select file size: " + selectedFiles.size());
        }

        if (null == selectedFiles || selectedFiles.size() <= 0) {
            return;
        }

        isRecovering = true;
        new Thread(() -> {
            excelMa.onReadClick(selectedFiles, new PersistHelper.ExportCallback() {
                @Override
                public void exportProgress(int process, int all) {
                    updateView(process, all);
                    recoverStatus = true;
                }

                @Override
                public void mtpSync(File file) {

                }

                @Override
                public void finish(int process, int all) {
                    Log.i("HANDSET-EX", "recoverExcel, finish remain: " + all);
                    recoverStatus = false;
                    isRecovering = false;
                }

                @Override
                public void error(String msg) {

                    runOnUiThread(() -> {
                        if (null != mExportProgressDialog) {
                            mExportProgressDialog.mAlertDialog.dismiss();
                            // On error the progress dialog is swapped for an error dialog. Its
                            // button stops the export if the run is still marked active; otherwise
                            // it finishes the activity.
                            mExportProgressDialog.showExportDialogNoShowEx(DataRecoverActivity.this, v -> {
                                if (recoverStatus) {
                                    excelMa.stopExport();
                                } else {
                                    DataRecoverActivity.this.finish();
                                }
                            }, getString(R.string.recover_data_alarm),getString(R.string.err_occur), msg);
                            showDialog(mExportProgressDialog.mAlertDialog);
                        }
                    });

                }
            });
        }).start();
    }

    /**
     * Shows a cancel tip and dismisses it 3000 ms later.
     */
    private void showCancelTip() {
        runOnUiThread(() -> {
            final AlertDialog leaveDialog = ToastHelper.showTipDialogNoShow(this, R.mipmap.chuchang_gray, R.string.cancel);
            showDialog(leaveDialog);
            disMissDialogDelay(leaveDialog, 3000);
        });
    }

    private void showRecoverConfirm(List<File> selectedFiles) {
        runOnUiThread(() -> {
            // Any dialog already showing is dismissed first. Confirming shows the progress dialog
            // at 0/0 before the worker starts, so the "reading" text appears straight away.
            dismissDialog(null);
            AlertDialog recoverConfirmDialog = ToastHelper.showChooseDialogNoShow(getString(R.string.data_recovery_confirm), R.mipmap.ic_exclamation_mark, getString(R.string.recover_data_alarm), getResources().getColor(R.color.button), getString(R.string.confirm), getString(R.string.cancel), this, new ToastHelper.OnDialogClickListener() {
                @Override
                public void onOKClickListener(View view) {
                    showExportProgress(0, 0);
                    recoverExcel(selectedFiles);
                }

                @Override
                public void onCancelClickListener(View view) {

                }
            });
            showDialog(recoverConfirmDialog);
        });
    }

    public void updateView(int process, int all) {
        showExportProgress(process, all);
    }

    /**
     * The first call creates the dialog. The pair 0/0 selects data_reading; any other pair selects
     * data_recovering. Later calls only update the same dialog. Its button stops a run still in
     * progress and then always finishes the activity.
     */
    final void showExportProgress(int process, int all) {
        runOnUiThread(() -> {
            if (null == mExportProgressDialog) {
                mExportProgressDialog = new ExportProgressDialog();
                mExportProgressDialog.showExportDialogNoShow(DataRecoverActivity.this, view -> {
                    if (recoverStatus) {
                        excelMa.stopExport();
                    }
                    finish();
                }, process, all, getString(process == 0 && all == 0 ? R.string.data_reading : R.string.data_recovering), getString(R.string.recovery_data));
                showDialog(mExportProgressDialog.mAlertDialog);
            } else {
                mExportProgressDialog.update(DataRecoverActivity.this, process, all, getString(R.string.data_recovering));
            }
        });
    }


    @Override
    public void onBackPressed() {
        // The back key is ignored while a recovery is running.
        if (!isRecovering) {
            finish();
        }
    }


    /**
     * 获取本地存储的所有的excel文件
     */
    private void getLocalFiles() {
        String savePath = ExcelMa.getSavePath();
        // Slog.getFiles is given a fresh list to fill, and the result becomes the adapter's data.
        mFiles = Slog.getFiles(savePath, new ArrayList<>());
        initData(mFiles);
    }

    /**
     * 初始化以后，开始加载数据，拿这个来当data
     */
    void initData(List<File> data) {
        myAdapter = new FileListAdapter(data);
        mRecyclerView.setAdapter(myAdapter);
    }

    class FileListAdapter extends RecyclerView.Adapter<ViewHolder> {
        List<File> mDataList;

        private final String TAG = getClass().getSimpleName();

        /**
         * 控制checkbox选择中还是没选中。
         */
        Map<Integer, File> mSelMap = new TreeMap<>();

        FileListAdapter(List<File> data) {
            this.mDataList = data;
        }

        /**
         * mSelMap is a TreeMap, so iteration runs in ascending position order. Selecting row 3 and
         * then row 0 returns [file at 0, file at 3].
         */
        List<File> getSelectItems() {
            List<File> itemsList = new ArrayList<>();
            Iterator iter = mSelMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, File> entry = (Map.Entry<Integer, File>) iter.next();
                File value = entry.getValue();
                Log.i(TAG, "key: " + entry.getKey() + ", value: " + value);
                itemsList.add(value);
            }

            return itemsList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.revocer_data_item, null, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            File file = mDataList.get(viewHolder.getAdapterPosition());

            // Integer division rounds the size down: 2047 bytes shows "1kb", and anything under
            // 1024 shows "0kb".
            String kbSize = file.length() / 1024 + "kb";
            viewHolder.tv_file_size.setText(kbSize);
            viewHolder.tvName.setText(file.getName());
            viewHolder.tv_end_time.setText(DateUtils.formatMilliesTimestamp(file.lastModified(), "yyyy-MM-dd HH:mm:ss"));

            // A row's icon shows as selected when its position is in mSelMap.
            viewHolder.ivSelect.setImageResource(mSelMap.get(viewHolder.getAdapterPosition()) == null ? R.mipmap.ic_default : R.mipmap.ic_selected);
            // A tap toggles this position in mSelMap. The OK button is enabled and styled as
            // active only while at least one row is selected. notifyDataSetChanged rebinds every
            // row so all the icons match the map.
            viewHolder.cl_content.setOnClickListener(v -> {
                if (mSelMap.get(viewHolder.getAdapterPosition()) == null) {
                    mSelMap.put(viewHolder.getAdapterPosition(), mDataList.get(viewHolder.getAdapterPosition()));
                } else {
                    mSelMap.remove(viewHolder.getAdapterPosition());
                }

                buttonOk.setEnabled(mSelMap.size() > 0);
                buttonOk.setBackground(getDrawable(mSelMap.size() > 0 ? R.drawable.text_color_conform_bg : R.drawable.text_color_conform_bg_disable));
                notifyDataSetChanged();
            });

        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }


    }

    /**
     * Looks up each row's views once, so binding does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tv_file_size;
        TextView tv_end_time;
        ImageView ivSelect;
        ConstraintLayout cl_content;

        ViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tv_file_size = (TextView) itemView.findViewById(R.id.tv_file_size);
            tv_end_time = (TextView) itemView.findViewById(R.id.tv_end_time);
            ivSelect = (ImageView) itemView.findViewById(R.id.iv_select);
            cl_content = (ConstraintLayout) itemView.findViewById(R.id.cl_content);

        }
    }
}
