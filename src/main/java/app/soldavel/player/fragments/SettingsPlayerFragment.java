package app.soldavel.player.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.soldavel.player.interfaces.IBackPressedListener;
import app.soldavel.player.utils.NotificationPermission;
import app.soldavel.player.utils.PreferenceUtil;
import app.soldavel.player.widgets.CustomDialog;

import com.aldevel.player.AppInterface;
import com.aldevel.player.MainActivity;
import com.aldevel.player.R;
import com.google.firebase.messaging.FirebaseMessaging;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;

/**
 * Settings screen. Each switch is restored from its stored value and then gets this fragment as
 * listener, and each change is written straight back. Dialog results come back through the two
 * onDialog overloads.
 */
public class SettingsPlayerFragment extends Fragment implements View.OnClickListener, IBackPressedListener
        , CompoundButton.OnCheckedChangeListener, BaseInterface, AppInterface, SingleChoiceDialogListener, EditTextDialogListener {
    private final static int NOTIFICATION_SETTINGS_REQUEST_CODE = 200;
    private TextView tvUsableSize;
    View ivSend;
    private View viewAdmin, viewDecoder, viewRotation, viewSkipTime;
    View viewVersion;
    private TextView tvDecoder, tvRotation, tvSkipTime;
    TextView tvDeviceID, tvVersion;
    private Switch swMiracastAllow, swCaptureAllow, swPlayRate4x, swDRMAuthOK, swExtSD, swPush, swUseCell, swDownloadNotification;
    Switch swDebug, swPlayEndAlert;
    boolean isAdminModeTry;
    int countAdminModeTryTouch;
    MainActivity activity = null;
    static final String ADMIN_CODE = "ADMIN_CODE_PLACEHOLDER";
    static final int OK_ADMIN_MODE = 7;
    static final int RESET_ADMIN_MODE = 0;
    static final int RESET_TIME = 4 * 1000;
    Toast toastAdminMode;

    public SettingsPlayerFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initView(inflater, container);
    }

    @Override
    public void onClick(View v) {
        if (v == viewDecoder) {
            dialogDecoderSetting();
        } else if (v == viewRotation) {
            dialogRotationSetting();
        } else if (v == viewSkipTime) {
            dialogSkipSetting();
        } else if (v == viewVersion) {
            doAdminMode();
        } else if (v == ivSend) {
            sendSMS();
        }else if (v == swPush){
            Intent intent = new Intent();
            // API 26 and later have a page for this app's notification settings. Older releases
            // fall back to the app's details page, addressed by a package: URI.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            }
            // The settings activity may be missing on some devices, so a failed launch is only
            // logged.
            try{
                startActivity(intent);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == swPush) {
            PreferenceUtil.getInstance(getContext()).putBoolean("use-push", isChecked);
            // Subscribing and unsubscribing always act on both topics together, so the device is
            // in both or in neither.
            if(isChecked){
                FirebaseMessaging.getInstance().subscribeToTopic("all");
                FirebaseMessaging.getInstance().subscribeToTopic("android");
            }else{
                FirebaseMessaging.getInstance().unsubscribeFromTopic("all");
                FirebaseMessaging.getInstance().unsubscribeFromTopic("android");
            }
        } else if (buttonView == swUseCell) {
            ConfigurationManager.setAllowDataNetwork(getContext(), isChecked);
        } else if (buttonView == swDownloadNotification) {
            ConfigurationManager.setUseDownloadNotification(getContext(), isChecked);
        } else if (buttonView == swPlayEndAlert) {
            ConfigurationManager.setPlayEndAlert(getContext(), isChecked);
        } else if (buttonView == swExtSD) {
            // Storage location cannot change while a download is active, so the switch is put back
            // to its previous position.
            if (DownloadService4.getActiveDownload() != null) {
                dialogDownloadStatus();
                swExtSD.setChecked(!isChecked);
                return;
            }
            // The preference is written only after ContentFileManager accepts the change. On
            // refusal, internal storage is stored and the switch is turned off.
            if (ContentFileManager.getInstance(getActivity()).setUseExtSDCard(isChecked)) {
                ConfigurationManager.setUseExtSDCard(getContext(), isChecked);
                ContentFileManager.getInstance(getActivity()).initialize();
                setStorageSize();
            } else {
                ConfigurationManager.setUseExtSDCard(getContext(), false);
                if (getActivity() != null)
                    Lib.toaster(getActivity(), R.string.dialog_message_no_ext_sd);
                swExtSD.setChecked(false);
            }

        } else if (buttonView == swDebug) {
            ConfigurationManager.setDebug(getContext(), isChecked);
        } else if (buttonView == swMiracastAllow) {
            ConfigurationManager.setAllowMiracast(getContext(), isChecked);
        } else if (buttonView == swCaptureAllow) {
            ConfigurationManager.setAllowCapture(getContext(), isChecked);
        } else if (buttonView == swPlayRate4x) {
            ConfigurationManager.setAllowRate4x(getContext(), isChecked);
        } else if (buttonView == swDRMAuthOK) {
            ConfigurationManager.setAllowNonDRMAuth(getContext(), isChecked);
        }
    }

    @Override
    public void onDialog(int dialog, int index) {
        // 0: decoder choice, 2: rotation choice
        if (dialog == SingleChoiceDialog.DECODER_OPTION) {
            ConfigurationManager.setDecoderMode(getContext(), index);
            // index is used directly as a position in the option array, so it must lie within
            // R.array.decoder_option.
            tvDecoder.setText(getResources().getStringArray(R.array.decoder_option)[index]);
        } else if (dialog == SingleChoiceDialog.ROTATION_OPTION) {
            ConfigurationManager.setRotation(getContext(), index);
            tvRotation.setText(getResources().getStringArray(R.array.rotation_option)[index]);
        }
    }

    @Override
    public void onDialog(int dialog, String text) {
        // 1: admin code entry, 2: skip time entry
        if (dialog == 1) {
            // The admin result needs an Activity for the UUID and the toasts, so it is dropped
            // once the fragment is detached.
            if (getActivity() == null) return;
            // Accepts either the code derived from this device's UUID or ADMIN_CODE itself. A
            // valid entry toggles admin mode, so entering it again turns admin off.
            if (StringUtil.equals(Lib.getAdminCode(Lib.getDeviceUUID(getActivity()), ADMIN_CODE), text) || StringUtil.equals(ADMIN_CODE, text)) {
                if (ConfigurationManager.getIsAdmin(getActivity())) {
                    ConfigurationManager.setIsAdmin(getContext(), false);
                    Lib.toaster(getActivity(), R.string.message_un_administrator);
                    viewAdmin.setVisibility(View.GONE);
                } else {
                    ConfigurationManager.setIsAdmin(getContext(), true);
                    Lib.toaster(getActivity(), R.string.message_change_administrator);
                    viewAdmin.setVisibility(View.VISIBLE);
                }
            }
        } else if (dialog == 2) {
            int theEnteredValue = 0;
            try {
                theEnteredValue = Integer.parseInt(text);
            } catch (NumberFormatException ignored) {
                Lib.toaster(getContext(), R.string.value_actually);
                return;
            }
            // Accepted range is 5 to 60 seconds inclusive. "4" is rejected, "60" is stored, and
            // "abc" fails parsing above.
            if (theEnteredValue < 5) {
                Lib.toaster(getContext(), R.string.value_5sec_over);
                return;
            } else if (theEnteredValue > 60) {
                Lib.toaster(getContext(), R.string.value_60sec_under);
                return;
            }
            ConfigurationManager.setFastSeekTime(getContext(), theEnteredValue);
            if (tvSkipTime != null) {
                tvSkipTime.setText(text + getResources().getString(R.string.seconds));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always returns to the home screen rather than popping a back stack.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.goHomeProcess();
        }
    }

    private View initView(LayoutInflater inflater, ViewGroup parent) {
        activity = (MainActivity)getActivity();
        View viewRoot = inflater.inflate(R.layout.fragment_settings, parent, false);

        swPush = (Switch) viewRoot.findViewById(R.id.sw_push);
        swUseCell = (Switch) viewRoot.findViewById(R.id.sw_use_data);
        viewDecoder = viewRoot.findViewById(R.id.layout_decoder);
        viewSkipTime = viewRoot.findViewById(R.id.layout_skip_time);
        viewRotation = viewRoot.findViewById(R.id.layout_rotation);
        tvDecoder = (TextView) viewRoot.findViewById(R.id.tv_decoder_option);
        tvSkipTime = (TextView) viewRoot.findViewById(R.id.tv_skip_time);
        tvRotation = (TextView) viewRoot.findViewById(R.id.tv_rotation);
        swDownloadNotification = (Switch) viewRoot.findViewById(R.id.sw_download_notification);
        swPlayEndAlert = (Switch) viewRoot.findViewById(R.id.sw_play_end_alert);
        tvUsableSize = (TextView) viewRoot.findViewById(R.id.tv_avail_size);
        swExtSD = (Switch) viewRoot.findViewById(R.id.sw_use_extSD);

        NotificationPermission notification = new NotificationPermission();
        boolean isEnable = notification.checkNotificationPermission(IMGApplication.context);
        // on only while notifications are allowed and the user has not turned push off here
        if(isEnable && PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("use-push", true)){
            swPush.setChecked(true);
        }else{
            swPush.setChecked(false);
        }
        swPush.setOnCheckedChangeListener(this);
        swPush.setOnClickListener(this);

        swUseCell.setChecked(ConfigurationManager.getAllowDataNetwork(getContext()));
        swUseCell.setOnCheckedChangeListener(this);

        viewDecoder.setOnClickListener(this);
        // The stored decoder mode and rotation are used as array positions, so they must stay
        // within their option arrays.
        tvDecoder.setText(getResources().getStringArray(R.array.decoder_option)[ConfigurationManager.getDecoderMode(getContext())]);

        viewSkipTime.setOnClickListener(this);
        tvSkipTime.setText(ConfigurationManager.getFastSeekTime(getContext()) + getResources().getString(R.string.seconds));

        viewRotation.setOnClickListener(this);
        tvRotation.setText(getResources().getTextArray(R.array.rotation_option)[ConfigurationManager.getRotation(getContext())]);

        swDownloadNotification.setChecked(ConfigurationManager.getUseDownloadNotification(getContext()));
        swDownloadNotification.setOnCheckedChangeListener(this);

        swPlayEndAlert.setChecked(ConfigurationManager.getPlayEndAlert(getContext()));
        swPlayEndAlert.setOnCheckedChangeListener(this);

        swExtSD.setChecked(ConfigurationManager.getUseExtSDCard(getContext()));
        swExtSD.setOnCheckedChangeListener(this);
        setStorageSize();

        swDebug = (Switch) viewRoot.findViewById(R.id.sw_debug);
        swDebug.setChecked(ConfigurationManager.getDebug(getContext()));
        swDebug.setOnCheckedChangeListener(this);
        viewAdmin = viewRoot.findViewById(R.id.layout_admin);
        // The admin block stays in its layout default unless admin is on.
        if (ConfigurationManager.getIsAdmin(getContext())) {
            viewAdmin.setVisibility(View.VISIBLE);
        }
        // bound in either mode: the admin code shows them on this same screen (onDialog)
        swMiracastAllow = (Switch) viewRoot.findViewById(R.id.sw_miracast_allow);
        swMiracastAllow.setChecked(ConfigurationManager.getAllowMiracast(getContext()));
        swMiracastAllow.setOnCheckedChangeListener(this);

        swCaptureAllow = (Switch) viewRoot.findViewById(R.id.sw_capture_allow);
        swCaptureAllow.setChecked(ConfigurationManager.getAllowCapture(getContext()));
        swCaptureAllow.setOnCheckedChangeListener(this);

        swPlayRate4x = (Switch) viewRoot.findViewById(R.id.sw_play_rate_4x);
        swPlayRate4x.setChecked(ConfigurationManager.getAllowRate4x(getContext()));
        swPlayRate4x.setOnCheckedChangeListener(this);

        swDRMAuthOK = (Switch) viewRoot.findViewById(R.id.sw_drm_auth_ok);
        swDRMAuthOK.setChecked(ConfigurationManager.getAllowNonDRMAuth(getContext()));
        swDRMAuthOK.setOnCheckedChangeListener(this);
        // Version and device ID need a Context and are skipped without one.
        if (getContext() != null) {
            tvVersion = (TextView) viewRoot.findViewById(R.id.tv_version);
            tvVersion.setText(Lib.getAppVersionName(getContext()));
            tvDeviceID = (TextView) viewRoot.findViewById(R.id.tv_device_id);
            tvDeviceID.setText("ID: " + Lib.getDeviceUUID(getContext()));
        }
        viewVersion = viewRoot.findViewById(R.id.layout_version);
        viewVersion.setOnClickListener(this);
        ivSend = viewRoot.findViewById(R.id.iv_send);
        ivSend.setOnClickListener(this);

        return viewRoot;
    }

    void clearCookies(Context context){
    }

    void toggleAccount() {
        if (activity != null) {
            if(StringUtil.isNotBlank(PreferenceUtil.getInstance(getContext()).getString("user-id",""))){
                activity.switchFragment(MainActivity.ID_HOME, null);
            }else{
                activity.switchFragment(MainActivity.ID_HOME, null);
            }
        }
    }

    private void dialogLogout() {
        if(getFragmentManager() != null) {
            CustomDialog dialog = CustomDialog.getInstance(1003, new BaseDialogListener() {
                @Override
                public void onDialog(int type, int requestCode, int which) {
                    switch (which) {
                        case 1:
                            if(Lib.isNetworkAvailable(activity)){
                                PreferenceUtil.getInstance(getContext()).putString("user-id","");
                                clearCookies(activity);
                                Lib.toaster(activity,R.string.message_logout);
                            }else{
                                Lib.toaster(activity, R.string.message_logout_on_network,Toast.LENGTH_LONG);
                            }
                            break;
                    }
                }
            });
            dialog.show(getFragmentManager(), "download-dialog");
        }
    }

    /**
     * The first tap only opens a 4 s window and is not counted. If the window was already open,
     * the tap goes to counting().
     */
    private void doAdminMode() {
        if (this.isAdminModeTry) {
            counting();
        } else {
            this.isAdminModeTry = true;
            // Handled by resetAdminModeHandler, which clears both the flag and the counter when
            // the window ends.
            this.resetAdminModeHandler.sendEmptyMessageDelayed(RESET_ADMIN_MODE, RESET_TIME);
        }
    }

    private void counting() {
        if (this.getFragmentManager() == null) return;
        // The dialog opens when the counter reaches 7. That is the 8th tap within 4 s of the
        // first: taps 2 to 7 show 6 down to 1 remaining. The counter is not reset here, so more
        // taps in the same window reopen the dialog.
        if (++countAdminModeTryTouch < OK_ADMIN_MODE) {
            // The previous toast is cancelled so the countdown toasts do not queue up behind each
            // other.
            if (toastAdminMode != null) {
                toastAdminMode.cancel();
                toastAdminMode = null;
            }
            toastAdminMode = Toast.makeText(getActivity(), this.getResources().getString(R.string.message_admin_count_0) + (OK_ADMIN_MODE - countAdminModeTryTouch) + this.getResources().getString(R.string.message_admin_count_1), Toast.LENGTH_SHORT);
            toastAdminMode.show();
        } else {
            if (toastAdminMode != null) {
                toastAdminMode.cancel();
                toastAdminMode = null;
            }
            // Request code 1 must match the admin branch in onDialog(int, String).
            EditTextDialog.getInstance(1, this).show(this.getFragmentManager(), "EDIT_TEXT_DIALOG");
        }
    }

    void sendSMS(){
        if(getContext()==null)return;
        try {
            // "sms:" has no recipient, so the user picks one. The body is prefilled with the
            // device UUID. The launch fails only if no app handles SENDTO, and that failure is
            // just logged.
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
            i.putExtra("sms_body",Lib.getDeviceUUID(getContext()));
            startActivity(i);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Message 0 (RESET_ADMIN_MODE) ends the admin tap window started in doAdminMode.
     */
    private Handler resetAdminModeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == RESET_ADMIN_MODE) {
                isAdminModeTry = false;
                countAdminModeTryTouch = 0;
            }
        }
    };

    private void setStorageSize() {
        String storageName = "";
        if (ConfigurationManager.getUseExtSDCard(getContext())) {
            storageName = getString(R.string.settings_external_storage);
        } else {
            storageName = getString(R.string.settings_internal_storage);
        }
        if (tvUsableSize != null) {
            // Byte counts are divided by 1024^3, so 5368709120 bytes shows as 5 GB. 1024 * 1024 *
            // 1024 = 1073741824 still fits in an int.
            tvUsableSize.setText(String.format("%s %s GB " + getString(R.string.settings_usable) + " / " + getString(R.string.settings_total) + " %s GB", storageName, Lib.formatFloat((float) ContentFileManager.getInstance(getActivity()).getCurrentUsableSpace() / (float) (1024 * 1024 * 1024)), Lib.formatFloat((float) ContentFileManager.getInstance(getActivity()).getCurrentTotalSpace() / (float) (1024 * 1024 * 1024))));
        }
    }

    private void dialogDecoderSetting() {
        // Needs both an Activity and a FragmentManager. Without them the tap is ignored.
        if(getActivity()==null || getFragmentManager()==null)return;
        SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(SingleChoiceDialog.DECODER_OPTION,ConfigurationManager.getDecoderMode(getContext()), this);
        dialog.show(getFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }

    private void dialogRotationSetting() {
        if(getActivity()==null || getFragmentManager()==null)return;
        SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(SingleChoiceDialog.ROTATION_OPTION,ConfigurationManager.getRotation(getContext()), this);
        dialog.show(getFragmentManager(), "SINGLE_CHOICE_DIALOG");
    }


    private void dialogSkipSetting() {
        if(getFragmentManager()==null)return;
        // Request code 2 must match the skip-time branch in onDialog(int, String).
        EditTextDialog dialog = EditTextDialog.getInstance(2, this);
        dialog.show(getFragmentManager(), "EDIT_TEXT_DIALOG");
    }

    private void registrationKey(){
    }

    private void dialogDownloadStatus() {
        if(getActivity()==null)return;
        // Shown on the activity's fragment manager with the download-dialog tag.
        CustomDialog dialog = CustomDialog.getInstance(DIALOG_DOWNLOAD_STATUS, 0, getString(R.string.message_unable_change_storage), null);
        dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
    }
}
