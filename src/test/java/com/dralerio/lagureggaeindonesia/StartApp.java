/*
 * Launches one activity of the app under Robolectric as the launcher would, then prints its
 * visible text in reading order and writes a PNG of its window. System properties choose the
 * screen, the device qualifiers and the output file. The qualifiers are set before the host and
 * the activity are built, so the layout is inflated for that device. Text is gathered by a
 * recursive walk of the view tree, keyed by each view's vertical centre and left edge, and sorted
 * on those keys before it is printed.
 */
package com.dralerio.lagureggaeindonesia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Starts one screen of the app the way the launcher would, prints its visible text and saves a
 * picture of it. Not a test: the plain test run skips it. Run it with
 * mvn -q test -Dtest=StartApp [-Dstart.screen=Audio599744] [-Dstart.png=target/start.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The default asks for a 360 by 640 dp screen at xxhdpi, where one dp is 3 pixels, so a
        // 360 dp width comes out as 1080 pixels in the picture.
        RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers", "w360dp-h640dp-xxhdpi"));
        AppHost host = new AppHost();
        String screen = System.getProperty("start.screen", "Audio599743");
        // A name without a dot is taken as a class in this test's own package, so Audio599744
        // becomes com.dralerio.lagureggaeindonesia.Audio599744; a class that is not an Activity
        // fails at asSubclass with a ClassCastException.
        Class<?> cls = Class.forName(screen.contains(".") ? screen : getClass().getPackage().getName() + "." + screen);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, cls);
        // setup() takes the activity through create, start, resume and becoming visible, so the
        // views are measured and placed before the tree is read.
        Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), launch).setup().get();
        host.runServices();

        View root = activity.getWindow().getDecorView();
        List<Object[]> lines = new ArrayList<>();
        collect(root, lines);
        // Sorting by centre line first and left edge second gives reading order; for example, a
        // view at y 100 with height 50 keys at 125 and prints before one centred at 130, whatever
        // their x.
        lines.sort(Comparator.comparingInt((Object[] l) -> (int) l[0]).thenComparingInt(l -> (int) l[1]));
        System.out.println("=== " + cls.getName() + " (" + root.getWidth() + "x" + root.getHeight() + ") ===");
        for (Object[] l : lines) {
            System.out.println(l[2]);
        }
        // The bitmap takes the laid-out size of the decor view, and native graphics mode makes
        // draw put real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
        // The parent folder of the path must already exist, or FileOutputStream throws.
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: " + png + " ===");
    }

    /**
     * Visible text and [content descriptions], keyed by their on-screen centre.
     */
    private static void collect(View v, List<Object[]> out) {
        // A view that is not shown, or lies wholly off screen, is dropped together with all its
        // children, because the return comes before the recursion.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        // A TextView with empty text falls through to its content description, which is put in
        // brackets to tell it apart from real text.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(new Object[]{xy[1] + v.getHeight() / 2, xy[0], ((TextView) v).getText().toString()});
        } else if (v.getContentDescription() != null) {
            out.add(new Object[]{xy[1] + v.getHeight() / 2, xy[0], "[" + v.getContentDescription() + "]"});
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
