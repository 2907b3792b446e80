/*
 * Runs the app's launcher activity under Robolectric with native graphics. The activity class
 * comes from the launch intent that the package manager resolves for the app's package, so it
 * follows the manifest instead of naming a class. The cache service is bound first, as in the
 * tests, and output starts once Services.runUntil sees at least one row.
 */
package com.elrizo.bobmarley;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric as the launcher would, prints the tracks the screen lists and
 * writes a PNG of the window to target/player.png. Not part of the test suite: README runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchPlayer {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Services.bindAudioCache();
        Activity player = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        RecyclerView list = player.findViewById(R.id.track_list);
        Services.runUntil(() -> list.getChildCount() > 0);

        // Only attached rows are printed, so tracks that do not fit in the window are left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.track_title)).getText() + " — "
                    + ((TextView) row.findViewById(R.id.track_description)).getText());
        }

        View window = player.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which setup() has already produced.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must already exist; otherwise FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/player.png")) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
