/*
 * Renders the app's first screen once, off any device, and saves it as a PNG to look at.
 */
package cz.brasalor.odorik;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, as its launcher entry would, or with the number of
 * -Dtel=... as another app's "dial"; writes what the screen shows to target/main.png.
 * Surefire runs it only when asked by name: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        String tel = System.getProperty("tel");
        // Without -Dtel the intent matches a home-screen launch; with -Dtel=+420123 it is a dial
        // intent for tel:+420123.
        Intent intent = tel == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
        View screen = Robolectric.buildActivity(OdorikActivity.class, intent).setup().get()
                .getWindow().getDecorView();
        // The bitmap takes the size the decor view got from setup(); NATIVE graphics mode makes
        // draw put real pixels into it.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, and each run overwrites the file.
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
