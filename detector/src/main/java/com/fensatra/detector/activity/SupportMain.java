/*
 * Activity that shows three inflated layouts as ViewPager pages, through an anonymous PagerAdapter
 * backed by a fixed view list. instantiateItem adds the list's view to the container and returns
 * it as the page key. isViewFromObject compares by identity, and destroyItem removes the same
 * view.
 */
package com.fensatra.detector.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fensatra.detector.R;

import java.util.ArrayList;
import java.util.List;

public class SupportMain extends AppCompatActivity {
    private ViewPager viewPager;
    /**
     * List order is page order; the views are kept here and attached again when a page is
     * instantiated again.
     */
    private List<View> viewlist;
    private View view1;
    private View view2;
    private View view3;
    private View view0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_main);

        initView();
    }

    private void initView() {
        viewPager = findViewById(R.id.vp3);

        LayoutInflater mInflater = getLayoutInflater();
        // The first page inflates support_main again, as a separate view tree from the activity's
        // own content view.
        view1 = mInflater.inflate(R.layout.support_main, null);
        view2 = mInflater.inflate(R.layout.equipment_history, null);
        view3 = mInflater.inflate(R.layout.history_record, null);

        viewlist = new ArrayList<>();
        viewlist.add(view1);
        viewlist.add(view2);
        viewlist.add(view3);

        PagerAdapter pagerAdapter = new PagerAdapter() {
            //获取页面的总数
            @Override
            public int getCount() {
                return viewlist.size();
            }

            //View对象负责是否由对象产生
            // View view传进来是pager创建的
            // Object obj是传出去的
            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object obj) {
                return view == obj;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The view stays in viewlist after removal, so it can be added back later.
                container.removeView(viewlist.get(position));
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                container.addView(viewlist.get(position));
                return viewlist.get(position);
            }
        };
        viewPager.setAdapter(pagerAdapter);
    }


}
