package com.fensatra.detector.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not part of the default test run, its name ends in no "Test"):
 * starts the app, runs it for a few seconds of real time, says where it is and saves a screenshot
 * to target/screenshot.png. With no sensor on dev/ttyHSL1 the app keeps probing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<? extends Activity> controller = AppStart.launch();
        Activity activity = controller.get();
        SerialSensor.pump(Long.getLong("seconds", 4) * 1000);
        String page = activity instanceof Main2Activity
                ? ", page " + ((Main2Activity) activity).mViewPager.getCurrentItem() : "";
        View v = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Running " + activity.getClass().getName() + page + "; screenshot: " + png.getAbsolutePath());
        AppStart.finish(controller);
    }
}
