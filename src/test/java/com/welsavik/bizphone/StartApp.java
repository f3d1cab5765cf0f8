/*
 * Runs the app from its launcher under Robolectric with native graphics, takes the first activity
 * the launcher starts, opens it with that intent, and lets half a second pass so worker threads
 * and posted work settle. It then prints the screen's class name and each visible text or hint in
 * its view tree, lays the window out at 480 by 800 pixels, and saves a PNG of it.
 */
package com.welsavik.bizphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welsavik.bizphone.core.LauncherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: opens the app from its launcher as a user would, with the API
 * stand-in running, follows where it routes, prints the screen in front with its texts, and
 * writes a picture of it to target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHarness {

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent[] next = new Intent[1];
        // Takes the first started activity of any class, unlike started(), which waits for a given
        // class; the array carries the value out of the lambda because captured locals must be
        // effectively final.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Activity screen = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0])
                .setup().get();
        idle(500);
        System.out.println("Screen in front: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // The window has no real screen to size it, so it is measured and laid out at exactly the
        // bitmap's 480 by 800 before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // FileOutputStream throws FileNotFoundException when there is no target directory under
        // the working directory.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/start-screen.png");
    }

    /**
     * Depth-first walk that stops at any view not VISIBLE, so hidden subtrees print nothing; a
     * text view with empty text prints its hint instead, when it has one.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0)
                System.out.println("  text: " + text.getText());
            else if (text.getHint() != null)
                System.out.println("  hint: " + text.getHint());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
