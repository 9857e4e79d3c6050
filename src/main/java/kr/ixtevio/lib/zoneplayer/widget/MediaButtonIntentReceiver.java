package kr.ixtevio.lib.zoneplayer.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * 헤드셋/미디어 버튼과 오디오 출력 변경(이어폰 뽑힘)을 재생 중인 플레이어에 전달한다.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    public interface HeadsetEventListener {
        void onMediaButtonTabbed(String intentAction, int repeatCount, int keyCode, int keyAction);
    }

    // Set by the player while it plays and cleared when it is destroyed.
    private static HeadsetEventListener headsetEventListener;

    public static void setHeadsetEventListener(HeadsetEventListener listener) {
        headsetEventListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once, so the null check and the calls below use the same listener.
        HeadsetEventListener listener = headsetEventListener;
        if (listener == null || intent == null || intent.getAction() == null) return;

        String action = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) return;
            listener.onMediaButtonTabbed(action, event.getRepeatCount(), event.getKeyCode(), event.getAction());
            // Keeps lower-priority receivers of an ordered broadcast from handling the same
            // button.
            if (isOrderedBroadcast()) abortBroadcast();
        } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            // Unplugging has no key event, so the values are fixed: repeat 0, KEYCODE_UNKNOWN, and
            // -1, which is not a KeyEvent action.
            listener.onMediaButtonTabbed(action, 0, KeyEvent.KEYCODE_UNKNOWN, -1);
        }
    }
}
