/*
 * Stand-in for the adapter library's item type interface (its 2.x release is not served here).
 */
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
