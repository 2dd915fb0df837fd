/*
 * A walkthrough rather than a checking test: it launches the app, waits when a choice is on offer
 * for Home to leave its initializing card, then walks the window's view tree to print each
 * visible, non-empty text. Native graphics mode makes the decor view draw real pixels into the
 * saved PNG.
 */
package com.cisco.secureclient.zta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does, on Robolectric: ZtnaApp, the launcher IntroActivity with its
 * notification slide allowed, then MainActivity; prints what Home and Settings show and saves
 * target/home.png. With -Dchoice=ID an enrollment choice ID is on offer first.
 * Run: mvn -B -q test -Dtest=StartApp [-Dchoice=corp]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String choice = System.getProperty("choice", "");
        if (!choice.isEmpty()) {
            Host.offerChoice(choice, "Choice " + choice);
        }
        MainActivity main = Host.launch(true);
        String initializing = main.getString(R.string.initializing_title);
        if (!choice.isEmpty()) {
            // With a choice on offer, the card starts as initializing and is printed only once its
            // title has changed.
            Host.until("the enrollment card", () -> !initializing.equals(Host.homeCard(main, R.id.tv_zta_title)));
        }
        print("Home", main);
        System.out.println("  alerts: " + main.mService.getAlertList());
        screenshot(main, new File("target/home.png"));

        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_settings);
        Host.idle();
        print("Settings", main);
        nav.setSelectedItemId(R.id.navigation_home);
        // Home is back once its enrollment list is in the view tree again.
        Host.until("Home again", () -> main.findViewById(R.id.rv_enrollment) != null);
        print("Home", main);
    }

    private static void print(String screen, MainActivity main) {
        StringBuilder out = new StringBuilder("== " + screen + " (" + main.getString(R.string.app_name) + ")\n");
        texts(main.getWindow().getDecorView(), out);
        System.out.print(out);
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is not shown is skipped together with all its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    private static void screenshot(MainActivity main, File file) throws Exception {
        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the screen must be laid out before
        // this point.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
