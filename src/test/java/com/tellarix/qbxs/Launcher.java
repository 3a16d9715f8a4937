package com.tellarix.qbxs;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.tellarix.qbxs.ui.activity.MainActivity;
import com.tellarix.qbxs.ui.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host (Robolectric): the book server stand-in, the permissions the splash
 * asks for, the launcher activity, then the main screen it opens, whose texts are printed.
 * Run it with the README's start command; the plain test run leaves it out.
 */
public class Launcher extends AppTestBase {

    @Test
    public void launch() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final ShadowActivity shadow = shadowOf(splash);
        System.out.println("[splash] " + texts(splash.getWindow().getDecorView()));
        waitFor("the main screen", () -> shadow.peekNextStartedActivity() != null);
        Intent intent = shadow.getNextStartedActivity();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final GridView shelf = (GridView) main.findViewById(R.id.gridView);
        waitFor("the shelf", () -> shelf.getCount() > 0);
        main.getWindow().getDecorView().requestLayout();
        waitFor("the shelf's rows", () -> shelf.getChildCount() > 0);
        System.out.println("[" + main.getClass().getSimpleName() + "] " + texts(main.getWindow().getDecorView()));
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() > 0 ? text + " | " : "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
