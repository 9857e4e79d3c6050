package kr.ixtevio.lib.zoneplayer.popup;

public interface PopupDialogListener {
    /**
     * button is RESULT_OK for button 0, RESULT_CANCEL for button 1.
     */
    void onDialog(int state, int code, int button);
    /**
     * Called when the dialog layout is pressed.
     */
    void onCancel();
}
