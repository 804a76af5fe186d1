/*
 * Shows a splash layout for one second, then opens Main2Activity and finishes, so the splash
 * screen does not stay on the back stack.
 */
package com.solridex.zzf.cacacaca.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.solridex.zzf.cacacaca.R;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class SplashActivity extends AppCompatActivity {

    private Disposable mDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mDisposable = Observable.timer(1, TimeUnit.SECONDS)
                .subscribe(this::jumpToMain, Throwable::printStackTrace);
    }

    private void jumpToMain(Long aLong) {
        startActivity(new Intent(this, Main2Activity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing cancels the pending timer when the splash is destroyed first, so no jump
        // happens after the user leaves.
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }
}
