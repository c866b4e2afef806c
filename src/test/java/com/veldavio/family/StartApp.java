/*
 * Boots the app under Robolectric the way a phone's launcher would and reports what the first
 * screen shows. It starts the Backend first, asks the package manager for the launch intent,
 * builds that activity through its full lifecycle and idles the main looper so that posted work
 * runs. It then walks the shown view tree and prints its texts, with hints in brackets for empty
 * fields. Finally it lays the decor view out at the display's size and draws it into a bitmap
 * saved as a PNG. Native graphics mode is what makes that drawing produce real pixels.
 */
package com.veldavio.family;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavio.family.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here: the backend stand-in, then the application the
 * manifest names (FamilyApplication) and the launcher activity the manifest names. Prints the
 * texts the first screen shows and writes a picture of it to target/start-screen.png.
 * Run with: mvn -B -o test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before anything else so that it is already up when the launcher activity is
        // built and begins its requests.
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // If the package has no launcher entry, launch is null and getComponent throws; if the
        // named class is not an Activity, asSubclass throws ClassCastException.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // setup() runs create, start, resume and makes the window visible; idling afterwards runs
        // whatever the screen posted to the main looper during those steps.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Launcher:    " + launcher.getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);

        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // Measuring with EXACTLY specs and laying out at the display's full size gives every view
        // real bounds before the tree is drawn into a bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture:     " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown is false for any view under a hidden parent, so returning here skips whole
        // hidden subtrees.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (tv.getText().length() > 0) {
                System.out.println("  " + tv.getText());
            } else if (tv.getHint() != null) {
                System.out.println("  [" + tv.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
