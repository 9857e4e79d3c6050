/*
 * Stand-in for ExoPlayer 2.9-2.11's ExoPlayerFactory, which the served 2.14.2 no longer has.
 * Only the member the popup player calls; it hands on to 2.14.2's SimpleExoPlayer.Builder.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
        // the old API let any thread read the player; the popup's timer threads do
        player.setThrowsWhenUsingWrongThread(false);
        return player;
    }
}
