package kr.ixtevio.lib.zoneplayer.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * Full-screen overlay dialog. Only one is shown at a time, and it is tracked in the static
 * instance.
 */
public class PopupDialog extends FrameLayout {

    static private PopupDialog instance;

    ViewGroup rootView;

    PopupDialogListener listener;

    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCEL = 1;

    View layoutDialog;
    TextView tvMessage;
    TextView tvBtn0, tvBtn1;

    public PopupDialog(Context context) {
        super(context);
        init();
    }

    public PopupDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PopupDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        inflate(getContext(), R.layout.dialog_popup, this);
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Consumes touches so views under the overlay do not receive them.
        setClickable(true);

        layoutDialog = findViewById(R.id.layout_dialog);
        tvMessage = findViewById(R.id.tv_message);
        tvBtn0 = findViewById(R.id.tv_button_0);
        tvBtn1 = findViewById(R.id.tv_button_1);
    }

    /**
     * with() assigns instance before calling this, so instance is this view here. A blank message
     * keeps the layout's text.
     */
    void init(int state, int code, String message, String button0Text, String button1Text, final ViewGroup rootView, final PopupDialogListener listener) {
        if (StringUtil.isNotBlank(message)) {
            tvMessage.setText(message);
        }

        instance.rootView = rootView;
        instance.listener = listener;

        // Any press on the dialog layout counts as a cancel: onCancel runs before the view is
        // removed.
        layoutDialog.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (instance != null && instance.rootView != null) {
                        if (instance.listener != null) {
                            instance.listener.onCancel();
                        }
                        instance.rootView.removeView(instance);
                        instance = null;
                    }
                    return true;
                }
                return false;
            }
        });

        // A button is set up only when its text is not blank; otherwise it keeps its layout
        // visibility.
        if (StringUtil.isNotBlank(button0Text)) {
            TextView tvButton = findViewById(R.id.tv_button_0);
            tvButton.setText(button0Text);
            tvButton.setVisibility(View.VISIBLE);
            tvButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view is removed before the listener runs, so the listener may open a new
                    // dialog via with().
                    instance.rootView.removeView(instance);
                    if (instance.listener != null) {
                        instance.listener.onDialog(state, code, PopupDialog.RESULT_OK);
                    }
                    instance = null;
                }
            });
        }

        if (StringUtil.isNotBlank(button1Text)) {
            TextView tvButton = findViewById(R.id.tv_button_1);
            tvButton.setText(button1Text);
            tvButton.setVisibility(View.VISIBLE);
            tvButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    instance.rootView.removeView(instance);
                    if (instance.listener != null) {
                        instance.listener.onDialog(state, code, PopupDialog.RESULT_CANCEL);
                    }
                    instance = null;
                }
            });
        }

        rootView.addView(instance);
    }

    /**
     * Returns null for a null context. An already-open dialog is removed without notifying its
     * listener.
     */
    public static PopupDialog with(Context context, int state, int code, String message, String button0Text, String button1Text, final ViewGroup rootView, PopupDialogListener listener) {
        if (context == null) {
            return null;
        }

        if (instance != null) {
            instance.rootView.removeView(instance);
            instance.listener = null;
            instance = null;
        }

        instance = new PopupDialog(context);
        instance.init(state, code, message, button0Text, button1Text, rootView, listener);
        return instance;
    }

}
