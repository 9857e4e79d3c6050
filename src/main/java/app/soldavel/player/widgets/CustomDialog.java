package app.soldavel.player.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.aldevel.player.R;

import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * 화면들의 확인/알림 다이얼로그. 확인은 onDialog(id, arg, 1), 취소는 onDialog(id, arg, 0)으로 알린다.
 */
public class CustomDialog extends DialogFragment implements BaseInterface {
    // 설정 화면의 로그아웃 확인 (BaseInterface 에 없는 id)
    private static final int DIALOG_LOGOUT = 1003;

    /**
     * CONFIRM and CANCEL are the third argument of onDialog.
     */
    private static final int CONFIRM = 1;
    private static final int CANCEL = 0;

    private static final String KEY_ID = "id";
    private static final String KEY_ARG = "arg";
    private static final String KEY_TEXT = "text";

    // Kept only in a field like SingleChoiceDialog's, so it is null after the system recreates the dialog.
    private BaseDialogListener listener;
    private int id;
    private int arg;

    public static CustomDialog getInstance(int id, BaseDialogListener listener) {
        return getInstance(id, 0, null, listener);
    }

    public static CustomDialog getInstance(int id, int arg, BaseDialogListener listener) {
        return getInstance(id, arg, null, listener);
    }

    /**
     * text replaces the id's own message; for DIALOG_DOWNLOAD_DELETE_ITEM it names what is deleted ("강의").
     */
    public static CustomDialog getInstance(int id, int arg, String text, BaseDialogListener listener) {
        CustomDialog dialog = new CustomDialog();
        dialog.listener = listener;
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_ID, id);
        bundle.putInt(KEY_ARG, arg);
        bundle.putString(KEY_TEXT, text);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // id and arg come from the arguments so they survive recreation, unlike the listener.
        id = arguments.getInt(KEY_ID);
        arg = arguments.getInt(KEY_ARG);
        String text = arguments.getString(KEY_TEXT);

        // 0 means the id has no message of its own; it is only used when text is blank.
        int message = 0;
        int positive = R.string.dialog_button_ok;
        // questions get a cancel button, notices only the ok button
        boolean askCancel = true;
        switch (id) {
            case DIALOG_NETWORK_WARNING: message = R.string.dialog_message_network_warning; break;
            case DIALOG_DOWNLOAD_DELETE_ITEM:
                // Here the text fills a format string: the caller's text, or dialog_delete_target
                // when blank. The dialog keeps its cancel button.
                text = getString(R.string.dialog_message_delete_item,
                        StringUtil.isNotBlank(text) ? text : getString(R.string.dialog_delete_target));
                break;
            case DIALOG_CONFIRM_DELETE_ACTIVE_DOWNLOAD: message = R.string.dialog_message_delete_active_download; break;
            case DIALOG_CONFIRM_DELETE_ALL: message = R.string.dialog_message_delete_all_download; break;
            case DIALOG_CONFIRM_DELETE_ITEM: message = R.string.dialog_message_delete_download; break;
            case DIALOG_NO_NETWORK:
                message = R.string.message_no_network;
                // Only the label changes; retry still reports CONFIRM.
                positive = R.string.dialog_button_retry;
                break;
            case DIALOG_LOGOUT: message = R.string.dialog_message_logout; break;
            case DIALOG_INVALID_CERT_TERM: message = R.string.dialog_message_invalid_cert_term; askCancel = false; break;
            case DIALOG_DRM_ERROR: message = R.string.dialog_message_invalid_device; askCancel = false; break;
            case DIALOG_NO_DOWNLOAD: message = R.string.dialog_message_no_download; askCancel = false; break;
            case DIALOG_NO_EXT_SDCARD: message = R.string.dialog_message_no_ext_sd; askCancel = false; break;
            case DIALOG_UNUSABLE_SPACE: message = R.string.dialog_message_unusable_space; askCancel = false; break;
            case DIALOG_EXIST_ACTIVE_DOWNLOAD: message = R.string.dialog_message_exist_active_download; askCancel = false; break;
            case DIALOG_MEDIA_MOUNT_ERROR: message = R.string.dialog_message_media_mount_error; askCancel = false; break;
            case DIALOG_DOWNLOAD_STATUS: message = R.string.message_unable_change_storage; askCancel = false; break;
            default:
                // DIALOG_DOWNLOAD_COUNT and DIALOG_NOT_MATCHING_LOCATION always come with their text
                // (message_add_download_0/1, dialog_already_exist, message_check_storage).
                askCancel = false;
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Given text replaces the id's message for every id. An unknown id without text shows only
        // an ok button.
        if (StringUtil.isNotBlank(text)) {
            builder.setMessage(text);
        } else if (message != 0) {
            builder.setMessage(message);
        }
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                report(CONFIRM);
            }
        });
        if (askCancel) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    report(CANCEL);
                }
            });
        }
        return builder.create();
    }

    // back key or a touch outside
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Notices with only an ok button also report CANCEL when dismissed this way.
        report(CANCEL);
    }

    private void report(int action) {
        // After recreation the listener is null, so button presses report nothing.
        if (listener != null) {
            listener.onDialog(id, arg, action);
        }
    }
}
