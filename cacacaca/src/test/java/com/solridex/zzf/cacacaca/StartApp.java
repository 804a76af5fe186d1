package com.solridex.zzf.cacacaca;

import static org.junit.Assert.assertTrue;

import com.solridex.zzf.cacacaca.activity.Main2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the app from its launcher as the host does, runs it for a few
 * seconds and saves a screenshot to target/start.png. Not one of the tests (its name keeps it out
 * of a plain `mvn test`).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.launch();
        AppHost.run(3000);
        assertTrue(AppHost.current() instanceof Main2Activity);
        System.out.println("screenshot: " + AppHost.screenshot("start.png").getAbsolutePath());
        AppHost.close();
    }
}
