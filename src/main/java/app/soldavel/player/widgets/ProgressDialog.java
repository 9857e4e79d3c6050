package app.soldavel.player.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.aldevel.player.R;

/**
 * 작업이 끝날 때까지 보여주는 대기 다이얼로그. 사용자가 닫을 수 없고, 화면이 dismiss() 로 닫는다.
 */
public class ProgressDialog extends DialogFragment {
    private static final String KEY_STATE = "state";

    // state 0: waiting (the only one the screens use)
    public static ProgressDialog getInstance(int state) {
        ProgressDialog dialog = new ProgressDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_STATE, state);
        dialog.setArguments(bundle);
        // Back and outside touches do not close it; only dismiss() does.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog has no buttons, so the user has no way to close it.
        return new AlertDialog.Builder(getActivity())
                .setView(R.layout.dialog_waiting)
                .create();
    }
}
