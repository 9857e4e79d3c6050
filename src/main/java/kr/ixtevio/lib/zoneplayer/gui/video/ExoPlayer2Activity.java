package kr.ixtevio.lib.zoneplayer.gui.video;

/**
 * The player CustomPlayer starts for the ExoPlayer decoder setting; the first commit's one
 * full-screen player is MediaPlayerActivity, so this is that player.
 */
public class ExoPlayer2Activity extends MediaPlayerActivity {
}
