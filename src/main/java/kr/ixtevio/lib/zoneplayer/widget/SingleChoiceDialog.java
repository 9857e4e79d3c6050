package kr.ixtevio.lib.zoneplayer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.MrlData;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;

/**
 * 재생 옵션 설정에 대한 다이얼로그
 */
public class SingleChoiceDialog extends DialogFragment {
    public static final String DIALOG_TAG = "SINGLE_CHOICE_DIALOG";

    public static final int DECODER_OPTION = 0;
    public static final int VIDEO_QUALITY = 1;
    public static final int ROTATION_OPTION = 2;

    private static final String KEY_STATE = "state";
    private static final String KEY_SELECTED = "selected";

    /**
     * The listener is kept only in a field, not in the arguments, so it is null after the fragment
     * is recreated by the system and selections are then just dismissed.
     */
    private SingleChoiceDialogListener listener;
    private String[] titleArray;
    private int state;

    private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    private DialogInterface.OnClickListener selectItemListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // 클릭한 옵션에 대한 결과 값 전달
            if (listener != null) {
                // which is the index in the shown list; for VIDEO_QUALITY it matches the position
                // in the mrlArray passed to getInstance.
                listener.onDialog(state, which);
            }
            dialog.dismiss();
        }
    };

    /**
     * 재생 옵션 설정 다이얼로그 생성
     *
     * @return 현재 다이얼로그
     */
    public static SingleChoiceDialog getInstance(int state) {
        SingleChoiceDialog dialog = new SingleChoiceDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_STATE, state);
        dialog.setArguments(bundle);
        return dialog;
    }

    public static SingleChoiceDialog getInstance(int state, SingleChoiceDialogListener listener) {
        SingleChoiceDialog dialog = new SingleChoiceDialog();
        dialog.listener = listener;
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_STATE, state);
        dialog.setArguments(bundle);
        return dialog;
    }

    public static SingleChoiceDialog getInstance(int state, int selected, SingleChoiceDialogListener listener) {
        SingleChoiceDialog dialog = new SingleChoiceDialog();
        dialog.listener = listener;
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_STATE, state);
        bundle.putInt(KEY_SELECTED, selected);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Titles are copied in list order, so item i in the dialog stands for mrlArray.get(i); a null
     * mrlArray leaves titleArray null.
     */
    public static SingleChoiceDialog getInstance(int state, int selected, ArrayList<MrlData> mrlArray, SingleChoiceDialogListener listener) {
        SingleChoiceDialog dialog = new SingleChoiceDialog();
        if (null != mrlArray) {
            dialog.titleArray = new String[mrlArray.size()];
            for (int i = 0; i < mrlArray.size(); i++) {
                MrlData mrl = mrlArray.get(i);
                dialog.titleArray[i] = mrl.title;
            }
        }
        dialog.listener = listener;
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_STATE, state);
        bundle.putInt(KEY_SELECTED, selected);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // KEY_STATE 값으로 타입을 구분(하드웨어 디코딩, 동영상 화질, 화면회전 옵션 구분한다
        Bundle arguments = getArguments();
        // KEY_STATE is always written by every getInstance overload; an instance built without
        // arguments makes getArguments() null and this line throws.
        state = arguments.getInt(KEY_STATE);
        // The first two getInstance overloads never store KEY_SELECTED, so selected reads as 0 and
        // the first item shows as checked.
        int selected = arguments.getInt(KEY_SELECTED);

        // A state other than the three constants leaves the builder with no title or items, giving
        // an empty dialog.
        switch (state) {
            case DECODER_OPTION:
                builder.setTitle(R.string.decoder);
                builder.setSingleChoiceItems(R.array.decoder_option, selected, selectItemListener);
                builder.setPositiveButton(R.string.cancel, dismissListener);
                break;

            case VIDEO_QUALITY:
                builder.setTitle(R.string.video_quality);
                // titleArray is only filled by the overload that takes mrlArray and is not kept in
                // the arguments Bundle, so after the fragment is recreated it is null and the list
                // shows no items.
                builder.setSingleChoiceItems(titleArray, selected, selectItemListener);
                builder.setPositiveButton(R.string.cancel, dismissListener);
                break;

            case ROTATION_OPTION:
                builder.setTitle(R.string.rotation);
                builder.setSingleChoiceItems(R.array.rotation_option, selected, selectItemListener);
                builder.setPositiveButton(R.string.cancel, dismissListener);
                break;
        }

        return builder.create();
    }

}
