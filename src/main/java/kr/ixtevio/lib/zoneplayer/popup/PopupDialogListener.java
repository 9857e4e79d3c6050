package kr.ixtevio.lib.zoneplayer.popup;

public interface PopupDialogListener {
    void onDialog(int state, int viewState, int button);
    void onCancel();
}
