package app.soldavel.player.widgets;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A snack bar drawn at the bottom of the screen (the app has no Material library), one at a time.
 */
public class Util {
    /**
     * The one bar on screen; showing another replaces it.
     */
    private static View snackView;

    public static void snack(View anchor, int resId, int duration) {
        if (anchor != null) snack(anchor, anchor.getResources().getString(resId), duration, null, null);
    }

    public static void snack(View anchor, String message, int duration) {
        snack(anchor, message, duration, null, null);
    }

    public static void snack(View anchor, int resId, int duration, int actionResId, View.OnClickListener listener) {
        if (anchor != null) {
            snack(anchor, anchor.getResources().getString(resId), duration, anchor.getResources().getString(actionResId), listener);
        }
    }

    public static boolean isSnack() {
        return snackView != null;
    }

    public static void dismissSnack() {
        if (snackView != null) {
            ViewGroup parent = (ViewGroup) snackView.getParent();
            if (parent != null) parent.removeView(snackView);
            snackView = null;
        }
    }

    // duration in milliseconds
    private static void snack(View anchor, String message, int duration, String action, final View.OnClickListener listener) {
        // a fragment's getView() is null once its view is gone
        if (anchor == null) return;
        // One at a time: the earlier bar is removed first.
        dismissSnack();

        View root = anchor.getRootView();
        View content = root.findViewById(android.R.id.content);
        // The content frame is a FrameLayout, so Gravity.BOTTOM places the bar. Without it the
        // root view is used.
        ViewGroup parent = (ViewGroup) (content instanceof ViewGroup ? content : root);

        LinearLayout bar = new LinearLayout(anchor.getContext());
        bar.setBackgroundColor(0xEE323232);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // 14dp in pixels, e.g. density 2.0 gives 28 px.
        int pad = (int) (14 * anchor.getResources().getDisplayMetrics().density);
        bar.setPadding(pad, pad, pad, pad);
        // Clickable so touches on the bar do not reach the views below.
        bar.setClickable(true);

        TextView tvMessage = new TextView(anchor.getContext());
        tvMessage.setTextColor(Color.WHITE);
        tvMessage.setText(message);
        // Width 0 with weight 1 lets the message take the space the action leaves.
        bar.addView(tvMessage, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        if (action != null) {
            TextView tvAction = new TextView(anchor.getContext());
            tvAction.setTextColor(0xFFFFC107);
            tvAction.setPadding(pad, 0, 0, 0);
            tvAction.setText(action);
            tvAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed before the listener runs, so the listener may show a new snack.
                    dismissSnack();
                    if (listener != null) listener.onClick(v);
                }
            });
            bar.addView(tvAction);
        }

        parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        snackView = bar;

        final View shown = bar;
        bar.postDelayed(new Runnable() {
            @Override
            public void run() {
                // a newer snack may have replaced this one
                if (snackView == shown) dismissSnack();
            }
        }, duration);
    }
}
