package com.aldevel.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.soldavel.player.widgets.CustomWebLayout;

/**
 * Starts the app in its host: the manifest's launcher activity in Robolectric, with the manifest's
 * application (IMGApplication), left on its first screen; prints what that screen shows.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.redirect=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    // Android creates the manifest's content providers (FirebaseInitProvider) as the app starts; Robolectric does not.
    public static void installProviders() throws Exception {
        // Robolectric does not create the manifest's content providers, so this creates each one
        // by class name under its manifest authority. A provider class missing from the test
        // classpath fails here with ClassNotFoundException.
        Context context = RuntimeEnvironment.getApplication();
        for (ProviderInfo info : context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(info.name).asSubclass(android.content.ContentProvider.class), info.authority);
        }
    }

    @Test
    public void start() throws Exception {
        // Providers go in before the activity is built, in the same order a device uses.
        installProviders();
        Context context = RuntimeEnvironment.getApplication();
        // This is null when the manifest has no launcher activity, and the next line would then
        // throw.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The cast fails unless the launcher activity is MainActivity or a subclass of it.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch).setup().get();
        // This runs the work posted to the main looper, so the printed screen is the settled first
        // screen.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("application: " + context.getClass().getName());
        System.out.println("activity:    " + activity.getClass().getName());
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        System.out.println("screen:      " + screen.getClass().getSimpleName());
        if (screen.getView() instanceof CustomWebLayout) {
            WebView webView = ((CustomWebLayout) screen.getView()).getWebView();
            System.out.println("page:        " + shadowOf(webView).getLastLoadedUrl());
        }
        StringBuilder bar = new StringBuilder();
        // The bar items are the children of layout_bottom's first child, and every one must be a
        // TextView.
        ViewGroup bottom = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.layout_bottom)).getChildAt(0);
        int highlighted = context.getColor(R.color.gray_900);
        for (int i = 0; i < bottom.getChildCount(); i++) {
            TextView item = (TextView) bottom.getChildAt(i);
            // An item counts as selected only when its background is a plain colour equal to
            // gray_900.
            boolean on = item.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) item.getBackground()).getColor() == highlighted;
            bar.append(on ? "[" + item.getText() + "]" : item.getText()).append("  ");
        }
        System.out.println("bottom bar:  " + bar.toString().trim());
    }
}
