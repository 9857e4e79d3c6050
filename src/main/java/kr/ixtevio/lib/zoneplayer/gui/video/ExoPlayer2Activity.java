package kr.ixtevio.lib.zoneplayer.gui.video;

/**
 * The player CustomPlayer starts for the ExoPlayer decoder setting: the full-screen player
 * MediaPlayerActivity.
 */
public class ExoPlayer2Activity extends MediaPlayerActivity {
}
