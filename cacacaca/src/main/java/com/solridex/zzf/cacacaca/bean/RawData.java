package com.solridex.zzf.cacacaca.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * One frame on the serial line: item type 1 for a frame sent, 0 for one received; the message is
 * its hex text, time when it passed.
 */
public class RawData implements MultiItemEntity {
    private final int itemType;
    private final String time;
    private final String message;

    public RawData(int itemType, String time, String message) {
        this.itemType = itemType;
        this.time = time;
        this.message = message;
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    public String getMessage() {
        return message;
    }
}
