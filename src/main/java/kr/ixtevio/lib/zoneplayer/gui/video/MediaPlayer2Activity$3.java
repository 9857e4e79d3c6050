package kr.ixtevio.lib.zoneplayer.gui.video;

import android.view.View;

class MediaPlayer2Activity$3 implements View.OnSystemUiVisibilityChangeListener {
    final MediaPlayer2Activity this$0;

    MediaPlayer2Activity$3(MediaPlayer2Activity this$0) {
        this.this$0 = this$0;
    }

    /**
     * Acts only when the flags change. Flags of 0 mean the system bars came back; if the overlay
     * is hidden and the activity isn't finishing, it is shown for 8000 ms.
     */
    public void onSystemUiVisibilityChange(int visibility) {
        if (visibility != this.this$0.mUiVisibility) {
            if (visibility == 0 && !this.this$0.mShowing && !this.this$0.isFinishing()) {
                this.this$0.showOverlay(8000);
            }
            this.this$0.mUiVisibility = visibility;
        }
    }
}
