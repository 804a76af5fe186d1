/*
 * Builds the app's modal AlertDialogs from inflated layouts: a one-button submit dialog, a
 * two-button choose dialog, a tip dialog with an optional spinning image, two fixed two-button
 * confirm dialogs and a date-and-time picker. The NoShow builders fill the views and wire the
 * buttons. The showing paths hand the finished dialog to BaseActivity.showDialog, or call show()
 * directly when only a plain Context is given. Most dialogs get a key listener that swallows
 * volume up and down. Each button that reports to a caller dismisses the dialog first and then
 * calls one of the listener interfaces declared at the bottom.
 */
package com.solridex.zzf.cacacaca.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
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

import com.solridex.zzf.cacacaca.R;
import com.solridex.zzf.cacacaca.activity.BaseActivity;

import java.util.Calendar;

public class ToastHelper {

    private static final String logTag = "HANDSET-EX";

    /**
     * Cancelable is turned off, so back and outside taps do not close it and the user leaves only
     * through the confirm button. The returned instance lets the caller dismiss it from code.
     */
    public static AlertDialog showSubmitDialog(String dialogTitle, int imgId, String contentText, int btnBgColor, String okText,
                                               final BaseActivity context, final OnDialogSubmitClickListener onDialogSubmitClickListener) {

        AlertDialog dialog = showSubmitDialogNoShow(dialogTitle, imgId, contentText, btnBgColor, okText, context, onDialogSubmitClickListener);
        dialog.setCancelable(false);

        // Returning true consumes volume up and down while the dialog has focus. Every other key
        // returns false and gets the dialog's normal handling, which includes back; here back is
        // blocked only by setCancelable(false).
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                return true;
            } else {
                return false;
            }
        });

        context.showDialog(dialog);
        return dialog;

    }

    // 构建提交对话框，但不显示
    private static AlertDialog showSubmitDialogNoShow(String dialogTitle, int imgId, String contentText, int btnBgColor, String okText,
                                                      final BaseActivity context, final OnDialogSubmitClickListener onDialogSubmitClickListener) {

        // Uses dialog_btl_recognition_error, filling its title, image and body text and tinting
        // the confirm button with btnBgColor. The layout's own button label stays unless okText is
        // non-empty; TextUtils.isEmpty treats null as empty.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);  //先得到构造器
        View view = View.inflate(context, R.layout.dialog_btl_recognition_error, null);

        final AlertDialog dialog = builder.create();
        dialog.setView(view);

        TextView tvDialogTitle = view.findViewById(R.id.tv_title);
        tvDialogTitle.setText(dialogTitle);

        ImageView imgContent = view.findViewById(R.id.iv_img);
        imgContent.setImageResource(imgId);

        TextView tvContentTitle = view.findViewById(R.id.tv_content);
        tvContentTitle.setText(contentText);

        Button btnConfirm = view.findViewById(R.id.btn_confirm);
        btnConfirm.setBackgroundColor(btnBgColor);
        if (!TextUtils.isEmpty(okText)) {
            btnConfirm.setText(okText);
        }
        // Dismissal runs before the callback, so the listener gets the clicked button as its View
        // argument while the dialog is already closing.
        btnConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            onDialogSubmitClickListener.onOKClickListener(v);
        });

        return dialog;
    }

    /**
     * Builds a two-button dialog from dialog_stop_test and does not show it, so the caller must
     * show it. Unlike the submit dialog, cancelability stays at the Dialog default of true. A back
     * press therefore closes it without calling either listener method.
     */
    public static AlertDialog showChooseDialogNoShow(String dialogTitle, int imgId, String contentText, int btnBgColor,
                                                     String confirmBtnText, String cancelBtnText, final BaseActivity context, final OnDialogClickListener onDialogClickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);  //先得到构造器
        View view = View.inflate(context, R.layout.dialog_stop_test, null);

        final AlertDialog dialog = builder.create();

        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {

            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                return true;
            } else {
                return false;
            }
        });

        dialog.setView(view);

        TextView tvDialogTitle = view.findViewById(R.id.tv_title);
        tvDialogTitle.setText(dialogTitle);

        ImageView imgContent = view.findViewById(R.id.iv_img);
        imgContent.setImageResource(imgId);

        TextView tvContentTitle = view.findViewById(R.id.tv_content);
        tvContentTitle.setText(contentText);

        Button btnConfirm = view.findViewById(R.id.btn_confirm);
        btnConfirm.setBackgroundColor(btnBgColor);

        if (!TextUtils.isEmpty(confirmBtnText)) {
            btnConfirm.setText(confirmBtnText);
        }

        btnConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            onDialogClickListener.onOKClickListener(v);
        });

        // A null or empty cancelBtnText keeps the layout's label, the same rule as confirmBtnText
        // above.
        Button btnCancel = view.findViewById(R.id.btn_cancel);

        if (!TextUtils.isEmpty(cancelBtnText)) {
            btnCancel.setText(cancelBtnText);
        }

        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
            onDialogClickListener.onCancelClickListener(v);
        });

        return dialog;
    }

    /**
     * Java picks the overload at compile time from the argument's declared type. A BaseActivity
     * held in a Context variable therefore takes the Context path: no volume-key listener, and a
     * direct show().
     */
    public static AlertDialog showTipDialog(final BaseActivity context, int contentRes, int tips) {
        return showTipDialog(context, contentRes, tips, false);
    }

    /**
     * Goes to the private Context builder, which applies the R.style.Transparent theme and shows
     * the dialog itself.
     */
    public static AlertDialog showTipDialog(final Context context, int contentRes, int tips) {
        return showTipDialog(context, contentRes, tips, false);
    }

    /**
     * Same as showTipDialog, except the image rotates using rotate_anim. Only a BaseActivity
     * overload exists for this variant.
     */
    public static AlertDialog showTipDialogAnimation(final BaseActivity context, int contentRes, int tips) {
        return showTipDialog(context, contentRes, tips, true);
    }

    /**
     * Returns the filled, non-animated tip dialog unshown and without the volume-key listener,
     * which only the showing BaseActivity path attaches.
     */
    public static AlertDialog showTipDialogNoShow(final BaseActivity context, int contentRes, int tips) {
        return showTipDialogNoShow(context, contentRes, tips, false);
    }

    private static AlertDialog showTipDialog(final BaseActivity context, int contentRes, int tips, boolean isAnimation) {

        AlertDialog dialog = showTipDialogNoShow(context, contentRes, tips, isAnimation);

        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                return true;
            } else {
                return false;
            }
        });

        // The key listener is attached before the dialog is handed over, so it is in place from
        // the first moment the dialog is shown.
        context.showDialog(dialog);
        return dialog;
    }

    private static AlertDialog showTipDialog(final Context context, int contentRes, int tips, boolean isAnimation) {

        AlertDialog dialog = showTipDialogNoShow(context, contentRes, tips, isAnimation);
        // show() needs a context that can host a window, normally an Activity.
        dialog.show();
        return dialog;
    }

    /**
     * Tip dialogs cannot be closed by back or by an outside tap, so whoever shows one must dismiss
     * it through the returned instance. The window background is set to transparent so only the
     * layout's content is drawn; getWindow() is null-checked before use.
     */
    private static AlertDialog showTipDialogNoShow(final BaseActivity context, int contentRes, int tips, boolean isAnimation) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);  //先得到构造器
        View view = View.inflate(context, R.layout.dialog_tips_layout, null);

        final AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.setView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        ImageView imageView = view.findViewById(R.id.iv_loading);

        // A contentRes of 0 means no image, and GONE removes the view from the layout. Any other
        // value is treated as a drawable resource id.
        if (contentRes != 0) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(contentRes);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // The animation is started even when contentRes is 0 and the image is GONE, in which case
        // nothing visible rotates.
        if (isAnimation) {

            Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate_anim);
            LinearInterpolator lin = new LinearInterpolator(); //匀速
            animation.setInterpolator(lin);

            imageView.startAnimation(animation);
        }

        TextView tvTips = view.findViewById(R.id.tv_loading);
        // tips is a string resource id passed to setText(int). An id that is not a valid string
        // resource throws Resources.NotFoundException.
        tvTips.setText(tips);

        return dialog;
    }

    private static AlertDialog showTipDialogNoShow(final Context context, int contentRes, int tips, boolean isAnimation) {

        // Differs from the BaseActivity builder only in the R.style.Transparent theme given to the
        // builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Transparent);  //先得到构造器
        View view = View.inflate(context, R.layout.dialog_tips_layout, null);

        final AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.setView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        ImageView imageView = view.findViewById(R.id.iv_loading);

        if (contentRes != 0) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(contentRes);
        } else {
            imageView.setVisibility(View.GONE);
        }

        if (isAnimation) {

            Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate_anim);
            LinearInterpolator lin = new LinearInterpolator(); //匀速
            animation.setInterpolator(lin);

            imageView.startAnimation(animation);
        }

        TextView tvTips = view.findViewById(R.id.tv_loading);
        tvTips.setText(tips);

        return dialog;
    }

    /**
     * Shows dialog_chuchang, whose cancel and confirm buttons each dismiss and then call the
     * matching listener method. Cancelability stays at the default, so a back press closes it with
     * no callback.
     */
    public static void showResetSensorDialog(final BaseActivity context, final OnDialogClickListener onDialogClickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);  //先得到构造器
        View view = View.inflate(context, R.layout.dialog_chuchang, null);

        final AlertDialog dialog = builder.create();
        dialog.setView(view);

        Button btnCansel = view.findViewById(R.id.btn_cancel);
        Button btnOk = view.findViewById(R.id.btn_confirm);

        btnCansel.setOnClickListener(v -> {
            dialog.dismiss();
            onDialogClickListener.onCancelClickListener(v);
        });

        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            onDialogClickListener.onOKClickListener(v);
        });

        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                return true;
            } else {
                return false;
            }
        });

        context.showDialog(dialog);
    }

    /**
     * Same shape as showResetSensorDialog, but built on dialog_save_alert and non-cancelable, so
     * the user must press one of the two buttons.
     */
    public static void showSaveSensorDialog(final BaseActivity context, final OnDialogClickListener onDialogClickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);  //先得到构造器
        View view = View.inflate(context, R.layout.dialog_save_alert, null);

        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setView(view);

        Button btnCansel = view.findViewById(R.id.btn_cancel);
        Button btnOk = view.findViewById(R.id.btn_confirm);

        btnCansel.setOnClickListener(v -> {
            dialog.dismiss();
            onDialogClickListener.onCancelClickListener(v);
        });

        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            onDialogClickListener.onOKClickListener(v);
        });

        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                return true;
            } else {
                return false;
            }
        });

        context.showDialog(dialog);
    }

    /**
     * A single Calendar, starting at the current moment, collects the chosen date and time. Both
     * picker listeners write into it, and OK passes that same instance to the listener as
     * userData. CANCEL only dismisses and never calls the listener's cancel method.
     */
    public static void showDatePickerDialog(final BaseActivity context, final OnDialogClickUserDataListener onDialogClickUserDataListener) {
        final View dateDialog = LayoutInflater.from(context)
                .inflate(R.layout.date_picker_dialog, null);

        final Calendar calendar = Calendar.getInstance();
        DatePicker datePicker = dateDialog.findViewById(R.id.date_picker);
        // The three-argument Calendar.set changes year, zero-based month and day but keeps hour,
        // minute and seconds. A time chosen earlier therefore survives a later date change.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), (view, year, monthOfYear, dayOfMonth) -> {
            calendar.set(year, monthOfYear, dayOfMonth);
        });

        // Returning false lets the picker still handle the touch; the listener only controls
        // whether ScrollView ancestors may take over the gesture. Blocking on ACTION_DOWN and
        // releasing on UP or CANCEL limits the block to a single touch sequence.
        datePicker.setOnTouchListener((v, event) -> {

            Log.i(logTag, "touch!!!");

            //禁止ScrollView的滑动事件
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                requestDisallowParentInterceptTouchEvent(v, true);
                //允许ScrollView的滑动事件
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                requestDisallowParentInterceptTouchEvent(v, false);
            }

            return false;
        });

        TimePicker timePicker = dateDialog.findViewById(R.id.time_picker);
        timePicker.setIs24HourView(true);
        // Reads the date back out of calendar so the date already picked is kept. Seconds and
        // milliseconds from the starting moment stay unchanged.
        timePicker.setOnTimeChangedListener((view, hourOfDay, minute) -> {
            int year = calendar.get(Calendar.YEAR);
            int monthOfYear = calendar.get(Calendar.MONTH);
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.set(year, monthOfYear, dayOfMonth, hourOfDay,
                    minute);
        });

        AlertDialog dateTimeDialog = new AlertDialog.Builder(context).create();
        // Outside taps do not close it, but back does; neither path calls the listener.
        dateTimeDialog.setCanceledOnTouchOutside(false);
        dateTimeDialog.setCancelable(true);
        dateTimeDialog.setView(dateDialog);
        dateTimeDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                (dialogInterface, which) -> {
                    dialogInterface.dismiss();

                    onDialogClickUserDataListener.onOKClickListener(dateDialog, calendar);

                });
        dateTimeDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL",
                (dialogInterface, which) -> dialogInterface.dismiss());

        dateTimeDialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                return true;
            } else {
                return false;
            }
        });
        dateTimeDialog.show();
    }

    /**
     * Walks up the view tree until a parent is not a View and sets the flag on every ScrollView
     * ancestor, so nested ScrollViews are all covered. Example: for a picker inside a LinearLayout
     * inside a ScrollView, the loop passes the LinearLayout and sets the flag on the ScrollView.
     */
    private static void requestDisallowParentInterceptTouchEvent(View v, Boolean disallowIntercept) {

        while (v.getParent() != null && v.getParent() instanceof View) {
            if (v.getParent() instanceof ScrollView) {
                v.getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
            }
            v = (View) v.getParent();
        }
    }

    /**
     * contentView is the confirm button that was clicked.
     */
    public interface OnDialogSubmitClickListener {
        void onOKClickListener(View contentView);
    }

    public interface OnDialogClickListener {
        void onOKClickListener(View contentView);

        void onCancelClickListener(View contentView);
    }

    /**
     * showDatePickerDialog passes its Calendar as userData, so the receiver casts it back to
     * Calendar.
     */
    public interface OnDialogClickUserDataListener {
        void onOKClickListener(View contentView, Object userData);

        void onCancelClickListener(View contentView);
    }
}
