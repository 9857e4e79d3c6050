package app.soldavel.player.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.aldevel.player.AppInterface;

import java.net.URISyntaxException;

/**
 * A full-screen layer holding a WebView, laid over the main screen (MainActivity.showWebView).
 */
public class CustomWebLayout extends FrameLayout {
    private final WebView webView;

    // host is the screen that shows the layer; nothing is called on it.
    public CustomWebLayout(Context context, AppInterface host) {
        super(context);
        setBackgroundColor(Color.WHITE);
        // keeps touches from reaching the screen underneath
        setClickable(true);

        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this WebView load http and https pages itself.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return false;
                }
                // app links (zoneplayer://close-webview, ...) go to the activity as intents
                try {
                    // URI_INTENT_SCHEME reads both intent: URIs and plain app schemes.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // BROWSABLE limits targets to activities that accept links from a browser.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    getContext().startActivity(intent);
                } catch (URISyntaxException | ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // true even after a failure, so the WebView never tries to load a non-web scheme.
                return true;
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public WebView getWebView() {
        return webView;
    }
}
