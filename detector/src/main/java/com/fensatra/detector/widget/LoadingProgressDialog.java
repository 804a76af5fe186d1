package com.fensatra.detector.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensatra.detector.R;

/**
 * Modal "loading" dialog: a turning image and a line of text. Timer threads dismiss it; Dialog
 * hands that to its own thread.
 */
public class LoadingProgressDialog extends Dialog {

    public LoadingProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tips_layout);
        setCanceledOnTouchOutside(false);
        ImageView image = findViewById(R.id.iv_loading);
        image.setImageResource(R.mipmap.img_loading);
        image.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_anim));
        ((TextView) findViewById(R.id.tv_loading)).setText(R.string.error_view_loading);
    }
}
