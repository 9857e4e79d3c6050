package com.aldevel.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.soldavel.player.utils.PreferenceUtil;

/**
 * Entry for host_download links: keeps the link and opens MainActivity with host_download_working,
 * which hands the kept request to the download screen.
 */
public class DownloadRequestActivity extends Activity {
    private static final String KEY_DOWNLOAD_REQ = "download-req";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The whole incoming intent is kept as a URI string until the download screen reads it. A
        // newer link overwrites an older one.
        setDownloadReq(getApplicationContext(), getIntent().toUri(Intent.URI_INTENT_SCHEME));

        Uri working = new Uri.Builder().scheme(getString(R.string.scheme_player))
                .authority(getString(R.string.host_download_working)).build();
        Intent main = new Intent(Intent.ACTION_VIEW, working, this, MainActivity.class);
        // A running MainActivity receives host_download_working in onNewIntent instead of a second
        // copy starting.
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(main);
        // This activity has no screen of its own.
        finish();
    }

    public static void setDownloadReq(Context context, String request) {
        PreferenceUtil.getInstance(context).putString(KEY_DOWNLOAD_REQ, request);
    }

    public static String getDownloadReq(Context context) {
        // "" when no request is kept.
        return PreferenceUtil.getInstance(context).getString(KEY_DOWNLOAD_REQ, "");
    }
}
