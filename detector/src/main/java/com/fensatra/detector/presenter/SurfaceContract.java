/*
 * Declares the view callbacks a presenter drives: reading input text, requesting a permission
 * dialog, toggling open state, and pushing list items or single messages.
 */
package com.fensatra.detector.presenter;

import com.fensatra.detector.bean.OriginMessage;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;

public interface SurfaceContract {
    interface IView {

        String getEditText();

        void showPermissionDialog();

        void setOpen(boolean isOpen);


        void setLeftData(ArrayList<MultiItemEntity> dataList);

        void addData(OriginMessage message);
    }

}
