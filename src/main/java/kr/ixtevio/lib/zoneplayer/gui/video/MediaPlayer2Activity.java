package kr.ixtevio.lib.zoneplayer.gui.video;

/**
 * The player CustomPlayer starts for the MediaPlayer decoder setting (API 23 and up): the
 * full-screen player MediaPlayerActivity.
 */
public class MediaPlayer2Activity extends MediaPlayerActivity {
}
