package kr.ixtevio.lib.zoneplayer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;

/**
 * 값 입력 다이얼로그. state 1: 관리자 코드, 2: 건너뛰기 시간(초). 확인하면 입력한 글을 onDialog(state, text)로 알린다.
 */
public class EditTextDialog extends DialogFragment {
    /**
     * Any state other than 2 is handled as the admin code: password input and the admin title.
     */
    private static final int SKIP_TIME = 2;

    private static final String KEY_STATE = "state";

    // Kept only in a field, like SingleChoiceDialog's listener.
    private EditTextDialogListener listener;

    public static EditTextDialog getInstance(int state, EditTextDialogListener listener) {
        EditTextDialog dialog = new EditTextDialog();
        dialog.listener = listener;
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_STATE, state);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set only by getInstance. A dialog built any other way has no arguments.
        final int state = getArguments().getInt(KEY_STATE);
        final EditText editText = new EditText(getActivity());
        if (state == SKIP_TIME) {
            // Number input with no flags, so only digits can be typed: no sign and no decimal
            // point.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setHint(R.string.edit_text_skip_time_hint);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(state == SKIP_TIME ? R.string.edit_text_skip_time : R.string.edit_text_admin_code)
                .setView(editText)
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only getInstance sets the listener, so after the fragment is recreated
                        // it is null and OK drops the input.
                        if (listener != null) {
                            // Trimmed, and it may be empty. The listener must handle an empty or
                            // non-numeric skip time.
                            listener.onDialog(state, editText.getText().toString().trim());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
