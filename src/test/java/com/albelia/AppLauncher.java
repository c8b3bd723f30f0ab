package com.albelia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.albelia.api.APIMethod;
import com.albelia.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Not a test (surefire's includes don't match it): the start command. TestDevice starts the stub
 * server on 127.0.0.1, Robolectric creates MCApp from the manifest, and this launches SplashActivity,
 * waits for the start-up loads, prints the texts on screen and writes target/start-screen.png.
 *   mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        final SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestUtil.waitUntil("the start-up loads", startUpLoaded());
        System.out.println("Started " + activity.getClass().getName() + " in "
                + activity.getApplication().getClass().getName() + " against " + APIMethod.getRelevantServerURL());
        System.out.println("Businesses loaded: " + APIMethod.mBusinessList.size());
        View root = activity.getWindow().getDecorView();
        System.out.println("On screen:\n" + TestUtil.texts(root));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getPath());
    }

    /** The start-up loads have reached the server, and the business list is kept. */
    public static Callable<Boolean> startUpLoaded() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return APIMethod.mBusinessList != null && TestDevice.server.requests.containsAll(Arrays.asList(
                        "/GetAppStrings", "/GetPageContent", "/getPlaces", "/GetUserDetails", "/GetHomeScreenDataDrarora"));
            }
        };
    }
}
