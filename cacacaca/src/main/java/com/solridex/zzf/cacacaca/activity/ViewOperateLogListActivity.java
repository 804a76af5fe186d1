/*
 * Lists the files returned by Slog.getOperateLogFiles in a vertical RecyclerView, one numbered row
 * per file, with divider lines between rows. Tapping a row opens ViewLogActivity and passes the
 * file's absolute path as "file_path", the extra that screen reads. MyAdapter holds the file list,
 * and ViewHolder caches each row's views.
 */
package com.solridex.zzf.cacacaca.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solridex.zzf.cacacaca.R;
import com.solridex.zzf.cacacaca.utils.Slog;
import com.solridex.zzf.cacacaca.view.LinearLayoutManagerCus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ViewOperateLogListActivity extends BaseActivity {
    MyAdapter myAdapter;
    RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowBrightness(1.0f);
        setWindowBackLightFlag(true);
        setContentView(R.layout.activity_view_operate_log);
        mRecyclerView = findViewById(R.id.recycle_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManagerCus(this));
        DefaultItemAnimator animator = new DefaultItemAnimator();
        // Removed rows animate for 1000 ms instead of the animator's default duration.
        animator.setRemoveDuration(1000);
        mRecyclerView.setItemAnimator(animator);
        TextView tv_title = findViewById(R.id.title_text);
        ImageView iv_back = findViewById(R.id.title_back);
        tv_title.setText("操作日志");
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this,DividerItemDecoration.VERTICAL));
        getOperateLog();
    }

    /**
     * A null result becomes an empty list, so getItemCount never sees null. The first call creates
     * and attaches the adapter; later calls keep it and swap in the new list, which redraws every
     * row through notifyDataSetChanged.
     */
    private void getOperateLog() {
        List<File> list = Slog.getOperateLogFiles();
        if(list==null ){
            list = new ArrayList<>();
        }
        if(myAdapter==null){
            myAdapter = new MyAdapter(this, list);
            mRecyclerView.setAdapter(myAdapter);
        }else{
            myAdapter.setDataList(list);
        }
    }



    static class  MyAdapter extends RecyclerView.Adapter<ViewHolder> {
        Context mContext;
        List<File> mDataList;
        /**
         * The list is kept by reference, and setDataList replaces it with another reference.
         */
        public MyAdapter(Context context, List<File> mList){
            this.mContext = context;
            this.mDataList = mList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.operate_log_item, null, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            // Row numbers are 1-based, so position 0 shows "1". The click listener is replaced on
            // every bind, so a recycled holder always opens the file of the row it now shows, not
            // one it showed earlier.
            File  file = mDataList.get(i);
            viewHolder.tvIndex.setText(i+1+"");
            viewHolder.tvLog.setText(file.getName());
            viewHolder.cl_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ViewLogActivity.class);
                    intent.putExtra("file_path", file.getAbsolutePath());
                    mContext.startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        private OnItemClickListener mOnItemClickListener;

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            mOnItemClickListener = onItemClickListener;
        }

        public void setDataList(List<File> dataList){
            this.mDataList = dataList;
            notifyDataSetChanged();
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvIndex;
        TextView tvLog;
        ConstraintLayout cl_content;
        /**
         * Row views are looked up once per holder, so each bind only sets texts and the click
         * listener.
         */
        public ViewHolder( View itemView) {
            super(itemView);
            tvIndex = itemView.findViewById(R.id.tv_item_index);
            tvLog = itemView.findViewById(R.id.tv_name);
            cl_content = itemView.findViewById(R.id.cl_content);
        }
    }




    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

}
