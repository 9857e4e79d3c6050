package kr.ixtevio.lib.zoneplayer.gui.video;

/**
 * The player CustomPlayer starts for the MediaPlayer decoder setting (API 23 and up); the first
 * commit's one full-screen player is MediaPlayerActivity, so this is that player.
 */
public class MediaPlayer2Activity extends MediaPlayerActivity {
}
