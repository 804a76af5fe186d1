/*
 * Shows a two-level list in a RecyclerView, with header rows (LeftHeadBean) and option rows
 * (LeftDetailBean), and picks each row's layout from its item type. Tapping a header expands or
 * collapses its options. Tapping an option unchecks the first checked sibling and checks the
 * tapped one. It then copies the option's text into the header's value, saves that value under the
 * header's preference key and redraws the whole list. The option's index is worked out from
 * adapter positions, so the header's options must sit expanded, in order, directly below it.
 */
package com.fensatra.detector.adapter;

import android.text.TextUtils;

import com.fensatra.detector.R;
import com.fensatra.detector.bean.LeftDetailBean;
import com.fensatra.detector.bean.LeftHeadBean;
import com.blankj.utilcode.util.SPUtils;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

public class LeftAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {
    public final static int TYPE_HEAD = 1;
    public final static int TYPE_DETAIL = 2;

    /**
     * Registers one layout per type constant, so every item's getItemType must return TYPE_HEAD or
     * TYPE_DETAIL.
     */
    public LeftAdapter(List<MultiItemEntity> data) {
        super(data);
        addItemType(TYPE_HEAD, R.layout.left_rv_item_head);
        addItemType(TYPE_DETAIL, R.layout.left_rv_item_detail);
    }

    @Override
    protected void convert(BaseViewHolder helper, MultiItemEntity item) {
        switch (helper.getItemViewType()) {
            case TYPE_HEAD:
                if (item instanceof LeftHeadBean) {
                    helper.setImageResource(R.id.left_rv_item_image, ((LeftHeadBean) item).getImageRes())
                            .setText(R.id.left_rv_item_title, ((LeftHeadBean) item).getTitle())
                            .setText(R.id.left_rv_item_value, (TextUtils.isEmpty(((LeftHeadBean) item).getValue())) ? "" : ((LeftHeadBean) item).getValue());
                    // The listener is set again on every bind because row views are recycled
                    // between items.
                    helper.itemView.setOnClickListener(v -> collapseOrExpand(item));
                }
                break;
            case TYPE_DETAIL:
                if (item instanceof LeftDetailBean) {
                    helper.setText(R.id.left_rv_item_item, ((LeftDetailBean) item).getItem()).setChecked(R.id.left_rv_item_check, ((LeftDetailBean) item).isCheck());
                    helper.itemView.setOnClickListener(v -> {
                        int parentPos = getParentPosition(item);
                        LeftHeadBean leftHeadBean = (LeftHeadBean) getData().get(parentPos);
                        //点击后变为选中项
                        List<LeftDetailBean> subItems = leftHeadBean.getSubItems();

                        // The loop stops at the first checked option, so this relies on at most
                        // one option being checked at a time.
                        for (int i = 0; i < subItems.size(); i++) {
                            if (subItems.get(i).isCheck()) {
                                subItems.get(i).setCheck(false);
                                break;
                            }
                        }
                        // For example, with the header at adapter position 3 and the tapped option
                        // at 5, detailPos is 5 - 3 - 1 = 1, the header's second sub-item.
                        int detailPos = (helper.getAdapterPosition() - parentPos - 1);
                        LeftDetailBean leftDetailBean = subItems.get(detailPos);

                        leftDetailBean.setCheck(true);


                        leftHeadBean.setValue(String.valueOf(leftDetailBean.getItem()));
                        // The choice is kept across restarts in the default SPUtils store, keyed
                        // by the header's own key.
                        SPUtils.getInstance().put(leftHeadBean.getSpKey(), leftHeadBean.getValue());

                        // A full refresh is needed so that both the old and new check marks and
                        // the header's value line are redrawn.
                        notifyDataSetChanged();
                    });
                }
                break;
            default:
                break;
        }
    }

    //内部展开收缩逻辑
    public void collapseOrExpand(MultiItemEntity item) {
        int position = getParentPosition(item);
        // Toggles on the header's current expanded flag, using its adapter position from
        // getParentPosition.
        if (((LeftHeadBean) item).isExpanded()) {
            collapse(position);
        } else {
            expand(position);
        }
    }
}
