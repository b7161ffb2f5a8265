/*
 * Drives MapsActivity through a scripted session under Robolectric, using the helpers imported
 * from MapsActivityTest. It starts at one fix, geocodes and saves a place, moves the simulated
 * location, then repeats. Finally it renders the decor view off-screen into a bitmap and writes
 * that bitmap as a PNG.
 */
package com.evvitro.francesco.dovemitrovo;

import static com.evvitro.francesco.dovemitrovo.MapsActivityTest.app;
import static com.evvitro.francesco.dovemitrovo.MapsActivityTest.fix;
import static com.evvitro.francesco.dovemitrovo.MapsActivityTest.geocode;
import static com.evvitro.francesco.dovemitrovo.MapsActivityTest.idle;
import static com.evvitro.francesco.dovemitrovo.MapsActivityTest.saveThroughMenu;
import static com.evvitro.francesco.dovemitrovo.MapsActivityTest.start;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start command, not a test: starts MapsActivity under Robolectric, saves two places
 * through its menu at two GPS fixes, and writes its screen to target/maps-activity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void startApp() throws IOException {
        MapsActivity activity = start(fix(45.4642, 9.19));
        geocode(activity, "Piazza del Duomo, Milano");
        saveThroughMenu(activity, "Home");
        // The fix moves before the second geocode and save, so the second place is saved at a
        // different location from the first.
        shadowOf((LocationManager) app().getSystemService(LocationManager.class)).simulateLocation(fix(45.4781, 9.2256));
        idle();
        geocode(activity, "Via Roma 1, Milano");
        saveThroughMenu(activity, "Work");
        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the laid-out decor view. At xhdpi (2 px per dp), the 360dp width
        // gives 720 px, and each pixel takes 4 bytes.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The first draw starts the list's layout animation; the second draws the rows without it.
        screen.draw(new Canvas(bitmap));
        stopAnimations(screen);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target directory must
        // already exist. Try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/maps-activity.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Robolectric never advances view animations, so animated rows would stay invisible. */
    private static void stopAnimations(View view) {
        view.clearAnimation();
        // The walk is depth-first and clears every view, including each group itself.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                stopAnimations(group.getChildAt(i));
            }
        }
    }
}
