/*
 * Builds a non-cancelable progress dialog from a layout and returns it without showing it; the
 * caller decides when to show it. Each builder call stores the new dialog and its content text and
 * button in fields, so update() works only on the views of the most recent build. The button
 * dismisses the dialog before calling the listener, and the volume keys are swallowed while it is
 * open.
 */
package com.solridex.zzf.cacacaca.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solridex.zzf.cacacaca.R;
import com.solridex.zzf.cacacaca.activity.BaseActivity;
import com.solridex.zzf.cacacaca.utils.ToastHelper;

public class ExportProgressDialog {

    private Button mButton;
    private TextView tvContent;
    /**
     * Replaced by every builder call; update() checks it for null to tell whether any dialog has
     * been built yet.
     */
    public AlertDialog mAlertDialog;
    private String message;

    public AlertDialog showExportDialogNoShow(final BaseActivity context,
                                              final ToastHelper.OnDialogSubmitClickListener listener, final int count, final int remain, String message, String title) {
        this.message = message;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_exporting_test_data, null);
        mAlertDialog = builder.create();
        mAlertDialog.setView(view);
        mAlertDialog.setCancelable(false);
        tvContent =  (TextView) view.findViewById(R.id.content);
        // The "(done/total)" suffix is left out only when both counts are zero; for example
        // count=10, remain=3 gives message+"(7/10)".
        tvContent.setText(message+((count == 0 && remain == 0) ? "" : "("+(count - remain)+"/"+count+")"));
        ((TextView)view.findViewById(R.id.title)).setText(title);
        mButton = (Button) view.findViewById(R.id.btn_confirm);

        // The dialog is dismissed before the listener runs, so the listener sees it already
        // closed.
        mButton.setOnClickListener(p -> {
            mAlertDialog.dismiss();
            listener.onOKClickListener(p);
        });
        // Returning true consumes volume up and volume down; every other key falls through to the
        // dialog's default handling.
        mAlertDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                return true;
            }
            return false;
        });
        return mAlertDialog;
    }

    public AlertDialog showExportDialogNoShowEx(final BaseActivity context,
                                                final ToastHelper.OnDialogSubmitClickListener listener,  String message, String title,String content) {
        this.message = message;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_exporting_test_data, null);
        mAlertDialog = builder.create();
        mAlertDialog.setView(view);
        mAlertDialog.setCancelable(false);
        tvContent =  (TextView) view.findViewById(R.id.content);
        tvContent.setText(content);
        ((TextView)view.findViewById(R.id.title)).setText(title);
        mButton = (Button) view.findViewById(R.id.btn_confirm);
        // Unlike the counted variant, this one sets the button label to the confirm string instead
        // of keeping the layout's label.
        mButton.setText(R.string.confirm);
        mButton.setOnClickListener(p -> {
            mAlertDialog.dismiss();
            listener.onOKClickListener(p);
        });
        mAlertDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP);
        return mAlertDialog;
    }


    /**
     * Returns false only when no dialog has been built. Otherwise it posts the change to the UI
     * thread and returns true before the text has changed. The suffix is always added here, even
     * when count is 0. The button reads finished once remain reaches 0 and cancel before that.
     */
    public boolean update(final Activity activity, final int count, final int remain,final String s) {
        if(mAlertDialog == null)
            return false;
        activity.runOnUiThread(() -> {
            if(tvContent != null) {
                tvContent.setText(s+"("+(count - remain)+"/"+count+")");
            }
            if(mButton != null) {
                mButton.setText(remain == 0 ? R.string.finished :R.string.cancel);
            }
        });
        return true;
    }

}
