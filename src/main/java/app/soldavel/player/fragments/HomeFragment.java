package app.soldavel.player.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.soldavel.player.interfaces.IBackPressedListener;
import app.soldavel.player.widgets.CustomWebLayout;

import com.aldevel.player.MainActivity;
import com.aldevel.player.R;

/**
 * The web home and play-list screen: a WebView showing url_home or the page it was given.
 */
public class HomeFragment extends Fragment implements IBackPressedListener {
    /**
     * The fragment whose WebView is live; goHome reaches it here. Only this fragment's
     * onDestroyView clears it.
     */
    private static HomeFragment shown;
    private WebView mWebView;

    public static HomeFragment getInstance() {
        return new HomeFragment();
    }

    public static HomeFragment getInstance(String url) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(MainActivity.KEY_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    // takes the shown page back to url_home
    public static void goHome() {
        // The saved page is dropped first, so a view built later starts at url_home even when no
        // view is live now.
        MainActivity.setWebViewState(null);
        if (shown != null && shown.mWebView != null) {
            shown.mWebView.loadUrl(shown.getString(R.string.url_home));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be hosted by MainActivity, or this cast throws.
        CustomWebLayout layout = new CustomWebLayout(getActivity(), (MainActivity) getActivity());
        mWebView = layout.getWebView();

        // a screen the system rebuilds, or one given no page, comes back on the page it left
        Bundle state = MainActivity.getWebViewState();
        String url = getArguments() != null ? getArguments().getString(MainActivity.KEY_URL) : null;
        // On first creation a given url wins over the stored page.
        if ((savedInstanceState != null || url == null) && state != null) {
            mWebView.restoreState(state);
        } else {
            mWebView.loadUrl(url != null ? url : getString(R.string.url_home));
        }
        shown = this;
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saved before mWebView is dropped. The next HomeFragment restores from it through
        // MainActivity.
        Bundle state = new Bundle();
        mWebView.saveState(state);
        MainActivity.setWebViewState(state);
        // A newer fragment may already be shown; it must not be cleared.
        if (shown == this) shown = null;
        mWebView = null;
    }

    @Override
    public void onBackPressed() {
        // Back walks the web history first; only on the first page does it close the app.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else if (getActivity() != null) {
            ((MainActivity) getActivity()).finishApplicationProcess();
        }
    }
}
