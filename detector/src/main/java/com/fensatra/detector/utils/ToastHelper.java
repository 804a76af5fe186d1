/*
 * Builds the app's dialogs: a date-and-time picker that hands back a Calendar, a titled choice
 * dialog with one visible confirm button, and a transparent tip dialog with an optional spinning
 * icon. showDialog and dismissDialog share static state: a stored dialog and a resume flag. While
 * mResume is true they show or dismiss at once. While it is false they only store the dialog and
 * set a pending flag. showChooseDialog and showTipDialogNoShow return dialogs without showing
 * them, and showTipDialog passes its dialog to the activity's showDialog.
 */
package com.fensatra.detector.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fensatra.detector.R;
import com.fensatra.detector.activity.BaseActivity;

import java.util.Calendar;

public class ToastHelper {
    private static final String logTag = "TOAST-HELPER";

    private static AlertDialog mLoadingDialog = null;
    /**
     * Gate for showDialog and dismissDialog; when false, requests are only recorded in the two
     * pending flags below.
     */
    private static boolean mResume = true;
    private static boolean mNeedToDismissProgressDlg = false;
    private static boolean mNeedToShowProgressDlg = false;

    /**
     * 时间选择弹框监听
     */
    public interface OnDialogClickUserDataListener {
        void onOKClickListener(View view, Object userData);

        void onCancelClickListener(View view);
    }

    /**
     * 弹框监听
     */
    public interface OnDialogClickListener {
        void onOKClickListener(View view);

        void onCancelClickListener(View view);
    }
    /**
     * 弹框监听
     */
    public interface OnDialogSubmitClickListener {
        void onOKClickListener(View view);
    }

    /**
     * 显示日期时间选择框
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void showDatePickerDialog(Context context, final OnDialogClickUserDataListener listener, final boolean showCancel) {
        final View datePickerView = LayoutInflater.from(context).inflate(R.layout.date_picker_dialog, null);
        final Calendar calendar = Calendar.getInstance();
        DatePicker dpPicker = datePickerView.findViewById(R.id.date_picker);
        // The calendar starts at the current moment; a date change replaces the year, month and
        // day and keeps the time already set.
        dpPicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), (view, year, monthOfYear, dayOfMonth) -> calendar.set(year, monthOfYear, dayOfMonth));
        // Returns false so the picker still gets the event after the ScrollView ancestors are told
        // to stop or resume intercepting.
        dpPicker.setOnTouchListener((v, event) -> {
            Log.i(logTag, "touch!!!");
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // This is important, if the parent of the picker disallow to intercept the touch event.
                // When the user touches the list the scroll parent will not scroll.
                requestDisallowParentInterceptTouchEvent(v, true);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                requestDisallowParentInterceptTouchEvent(v, false);
            }

            return false;
        });

        TimePicker tpPicker = datePickerView.findViewById(R.id.time_picker);
        tpPicker.setIs24HourView(true);
        tpPicker.setOnTimeChangedListener((timePicker, hourOfDay, minute) -> {
            //获取此时DatePiker组件里的日期时间
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DATE);
            // Rebuilds the calendar from its own date plus the new hour and minute, so date and
            // time changes combine in one Calendar.
            calendar.set(year, month, day, hourOfDay, minute);
        });

        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setCanceledOnTouchOutside(false);
        // The back key can close the dialog only when a cancel button is offered too.
        dialog.setCancelable(showCancel);
        dialog.setView(datePickerView);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "设置", (d, which) -> {
            d.dismiss();
            // Passes the Calendar as userData; the listener receives the chosen date and time.
            listener.onOKClickListener(datePickerView, calendar);
        });
        if (showCancel) {
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", (d, which) -> listener.onCancelClickListener(datePickerView));
        }
        dialog.show();
    }

    private static void requestDisallowParentInterceptTouchEvent(View v, Boolean disallowIntercept) {
        // Walks up through every ancestor that is a View and signals each ScrollView found,
        // stopping at the first parent that is not a View.
        while (v.getParent() != null && v.getParent() instanceof View) {
            if (v.getParent() instanceof ScrollView) {
                v.getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
            }
            v = (View) v.getParent();
        }
    }

    /**
     * 自定义的提示框
     *
     * @param title
     * @param iconId
     * @param content
     * @param context
     */
    public static AlertDialog showChooseDialog(String title, int iconId, String content, int buttonBackgroundColor, String okText, String cancelText, Context context, final OnDialogClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_stop_test, null);
        AlertDialog dialog = builder.create();
        // Not cancelable, and the cancel button is hidden below, so only confirm closes it; the
        // caller must call show.
        dialog.setCancelable(false);
        dialog.setView(view);

        TextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        ImageView ivImg = view.findViewById(R.id.iv_img);
        ivImg.setImageResource(iconId);
        TextView tvContent = view.findViewById(R.id.tv_content);
        tvContent.setText(content);
        Button btnConfirm = view.findViewById(R.id.btn_confirm);
        btnConfirm.setBackgroundColor(buttonBackgroundColor);
        // An empty or null okText keeps the label from the layout.
        if (!TextUtils.isEmpty(okText)) {
            btnConfirm.setText(okText);
        }
        btnConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onOKClickListener(v);
        });
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        if (!TextUtils.isEmpty(cancelText)) {
            btnCancel.setText(cancelText);
        }
        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onCancelClickListener(v);
        });
        //取消按钮
        btnCancel.setVisibility(View.GONE);

        return dialog;
    }


    /**
     * Remembers the dialog even when it is not shown yet, so dismissDialog can reach it later.
     */
    public static void showDialog(AlertDialog loadingDialog) {
        if (loadingDialog == null) {
            return;
        }

        mLoadingDialog = loadingDialog;
        if (mResume) {
            mLoadingDialog.show();
            mNeedToShowProgressDlg = false;
        } else {
            mNeedToShowProgressDlg = true;
        }
    }

    /**
     * When resumed, the dialog passed in is dismissed if showing, otherwise the stored one is.
     * Either way the stored reference is cleared. When not resumed, the passed dialog, which can
     * be null, replaces the stored one and a dismiss is marked pending.
     */
    public static void dismissDialog(AlertDialog loadingDialog) {
        if (loadingDialog == null && mLoadingDialog == null) {
            return;
        }
        if (mResume) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            } else if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            mNeedToDismissProgressDlg = false;
            mLoadingDialog = null;
        } else {
            mLoadingDialog = loadingDialog;
            mNeedToDismissProgressDlg = true;
        }
    }

    /**
     * Always without rotation; display is handed to the activity's showDialog.
     */
    public static AlertDialog showTipDialog(final BaseActivity context, int img, int tipText) {
        return showTipDialog(context, img, tipText, false);
    }

    private static AlertDialog showTipDialog(final BaseActivity context, int img, int tipText, boolean rotate) {
        AlertDialog dialog = showTipDialogNoShow(context, img, tipText, rotate);
        context.showDialog(dialog);
        return dialog;
    }

    private static AlertDialog showTipDialogNoShow(Context context, int img, int tipText, boolean rotate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Transparent);
        View view = View.inflate(context, R.layout.dialog_tips_layout, null);
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // The transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.setView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        ImageView ivImg = view.findViewById(R.id.iv_loading);
        // An img of 0 hides the icon instead of loading a resource.
        if (img != 0) {
            ivImg.setVisibility(View.VISIBLE);
            ivImg.setImageResource(img);
        } else {
            ivImg.setVisibility(View.GONE);
        }
        if (rotate) {
            Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_anim);
            // A linear interpolator keeps the spin at a constant speed instead of easing at each
            // turn.
            operatingAnim.setInterpolator(new LinearInterpolator());
            ivImg.startAnimation(operatingAnim);
        }

        TextView tvTip = view.findViewById(R.id.tv_loading);
        // tipText is a string resource id, resolved through setText(int).
        tvTip.setText(tipText);
        return dialog;
    }

}
