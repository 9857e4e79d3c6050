package kr.ixtevio.lib.zoneplayer.interfaces;

public interface SingleChoiceDialogListener {
    void onDialog(int dialog, int which);
}
