/*
 * Holds one selectable option row: its text and checked flag, with Lombok generating accessors,
 * builder and constructors; getItemType routes it to the adapter's detail layout.
 */
package com.fensatra.detector.bean;

import com.fensatra.detector.adapter.LeftAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LeftDetailBean implements MultiItemEntity {
    private String item;//子项:
    private boolean isCheck;//子项选中状态

    /**
     * Leaves isCheck at false, so options built this way start unchecked.
     */
    public LeftDetailBean(String item) {
        this.item = item;
    }

    @Override
    public int getItemType() {
        return LeftAdapter.TYPE_DETAIL;
    }
}
