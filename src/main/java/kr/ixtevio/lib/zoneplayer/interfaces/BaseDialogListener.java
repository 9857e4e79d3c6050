package kr.ixtevio.lib.zoneplayer.interfaces;

public interface BaseDialogListener {
    void onDialog(int dialog, int data, int action);
}
