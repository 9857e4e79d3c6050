package kr.ixtevio.lib.zoneplayer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * 플레이어 다이얼로그. 버튼을 누르면 onDialog(dialogId, code, 버튼 값)으로 알린다.
 */
public class PlayerDialog extends DialogFragment implements BaseInterface {
    private static final String KEY_ID = "id";
    private static final String KEY_CODE = "code";
    private static final String KEY_MESSAGE = "message";

    private BaseDialogListener listener;

    public static PlayerDialog getInstance(int id, BaseDialogListener listener) {
        // Code 0, and no message argument.
        return getInstance(id, 0, null, listener);
    }

    public static PlayerDialog getInstance(int id, int code, BaseDialogListener listener) {
        return getInstance(id, code, null, listener);
    }

    public static PlayerDialog getInstance(int id, int code, String message, BaseDialogListener listener) {
        PlayerDialog dialog = new PlayerDialog();
        dialog.listener = listener;
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_ID, id);
        bundle.putInt(KEY_CODE, code);
        bundle.putString(KEY_MESSAGE, message);
        dialog.setArguments(bundle);
        // Every dialog waits for a button: the players read a back press as no answer at all.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments survive recreation, unlike the listener.
        final int id = getArguments().getInt(KEY_ID);
        final int code = getArguments().getInt(KEY_CODE);
        String message = getArguments().getString(KEY_MESSAGE);
        // After the activity is recreated the listener field is gone; the players are listeners.
        if (listener == null && getActivity() instanceof BaseDialogListener) {
            listener = (BaseDialogListener) getActivity();
        }

        // {positive label, value, negative label, value, neutral label, value}
        int[] buttons = {R.string.player_dialog_ok, 1};
        // 0 means no built-in text. DIALOG_ERROR_FINISH, DIALOG_CONTINUE_YES_NO and unlisted ids
        // show only the message argument, or no message.
        int messageId = 0;
        // Ids without a case keep the single OK button, which answers 1.
        switch (id) {
            case DIALOG_NETWORK_WARNING:
                messageId = R.string.player_dialog_network_warning;
                buttons = new int[]{R.string.player_dialog_play, 1, R.string.player_dialog_close, 0};
                break;
            case DIALOG_FINISH_YES_NO:
                messageId = R.string.player_dialog_finish;
                buttons = new int[]{R.string.player_dialog_close, 1, R.string.cancel, 0};
                break;
            case DIALOG_END_REACHED:
                // code 1: more parts follow, so the next part is offered
                messageId = R.string.dialog_message_end_reached;
                // The values differ from one dialog to the next: here close is 1, next is 0 and
                // replay is -1. In the network dialogs close is 0. Listeners must read the value
                // together with the id.
                buttons = code == 1
                        ? new int[]{R.string.player_dialog_next, 0, R.string.player_dialog_close, 1, R.string.replay_first, -1}
                        : new int[]{R.string.replay_first, -1, R.string.player_dialog_close, 1};
                break;
            case DIALOG_ERROR_FINISH:
                // The code is formatted into the default error text.
                if (StringUtil.isBlank(message)) message = getString(R.string.player_dialog_error, code);
                break;
            case DIALOG_CONTINUE_YES_NO:
                buttons = new int[]{R.string.player_dialog_continue, 1, R.string.player_dialog_close, 0, R.string.replay_first, -1};
                break;
            case DIALOG_NETWORK_CHANGE:
                messageId = R.string.player_dialog_network_change;
                buttons = new int[]{R.string.player_dialog_play, 1, R.string.player_dialog_close, 0};
                break;
            case DIALOG_UPDATE_YES_NO:
                messageId = R.string.player_dialog_update;
                buttons = new int[]{R.string.player_dialog_update_button, 1, R.string.player_dialog_close, 0};
                break;
            case DIALOG_MEDIA_ERROR:
                messageId = R.string.player_dialog_media_error;
                break;
            case DIALOG_MIRACAST_DETECT:
                messageId = R.string.player_dialog_miracast;
                break;
            case DIALOG_DRM_ERROR:
                messageId = R.string.dialog_message_drm_error;
                break;
            case DIALOG_DETECT_CAPTURE:
                messageId = R.string.player_dialog_capture;
                break;
            case DIALOG_OVERLAY_PERMISSION:
                messageId = R.string.player_dialog_overlay_permission;
                buttons = new int[]{R.string.player_dialog_settings, 1, R.string.cancel, 0};
                break;
            case DIALOG_USE_TIME_LIMIT:
                messageId = R.string.dialog_use_time_limit;
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A non-blank message argument takes precedence over the id's built-in text.
        if (StringUtil.isNotBlank(message)) {
            builder.setMessage(message);
        } else if (messageId != 0) {
            builder.setMessage(messageId);
        }
        // buttons has length 2, 4 or 6, as label/value pairs for positive, negative and neutral.
        builder.setPositiveButton(buttons[0], answer(id, code, buttons[1]));
        if (buttons.length > 2) builder.setNegativeButton(buttons[2], answer(id, code, buttons[3]));
        if (buttons.length > 4) builder.setNeutralButton(buttons[4], answer(id, code, buttons[5]));
        return builder.create();
    }

    /**
     * Every button reports the same id and code. Only the value differs.
     */
    private DialogInterface.OnClickListener answer(final int id, final int code, final int value) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // The listener is read at click time, so the activity set in onCreateDialog as
                    // a fallback is used.
                    listener.onDialog(id, code, value);
                }
            }
        };
    }
}
