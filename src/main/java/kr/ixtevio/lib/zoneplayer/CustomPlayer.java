package kr.ixtevio.lib.zoneplayer;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.video.ExoPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayerActivity;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.popup.PopupPlayerService;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;

/**
 * Launcher activity. It checks the device, hands the incoming data URI to a player, and finishes
 * itself on every path.
 */
public class CustomPlayer extends FragmentActivity implements BaseInterface, IntentDataParserListener, BaseDialogListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    public void onParseMessage(int code, String message) {
        // Code 1 is shown as a response error; any other code is shown as a parse error.
        if (code == 1) {
            Lib.toaster(IMGApplication.context, "응답 오류: " + message, 1);
        } else {
            Lib.toaster(IMGApplication.context, "파싱 오류: " + message, 1);
        }
    }

    @Override
    public void onDialog(int id, int action, int value) {
        // Any dialog result finishes the activity. Only value 1 on the overlay dialog opens the
        // settings page first.
        if (id == DIALOG_OVERLAY_PERMISSION && value == 1) {
            showOverlayPermissionWindow();
        }
        finish();
    }

    private void init() {
        // When checkVirtual returns false, the activity closes before any intent is handled.
        if(!Lib.checkVirtual()){
            finish();
            Lib.toaster(getApplicationContext(),R.string.toast_detect_virtual);
            return;
        }
        ConfigurationManager.setRestoreHardwareSettings(getApplicationContext(), false);

        Intent intent = getIntent();
        // With no intent or no data URI, nothing is launched and the activity just finishes.
        if (intent != null && intent.getData() != null) {
            int playerType = ConfigurationManager.getDecoderMode(this);
            // The base scheme always opens MediaPlayerActivity, whatever the decoder mode or
            // window player setting.
            if (StringUtil.equals(intent.getData().getScheme(), getString(R.string.scheme_player_base))) {
                Intent i = new Intent(CustomPlayer.this, MediaPlayerActivity.class);
                i.setAction(Intent.ACTION_VIEW);
                i.setPackage(getPackageName());
                i.setData(intent.getData());
                startActivity(i);
                finish();
                return;
            } else if (ConfigurationManager.getWindowPlayer(getApplicationContext())) {
                // Overlay permission is a runtime grant only from API 23, so older versions start
                // the popup directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(getApplicationContext())) {
                        new WindowPlayerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        dialogOverlayPermission();
                    }
                } else {
                    new WindowPlayerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                // Returns without finishing. WindowPlayerTask or onDialog finishes the activity
                // later.
                return;
            } else {
                Intent i;
                // Decoder mode 0 uses MediaPlayer2Activity on API 23 and up, and
                // MediaPlayerActivity below. Any other mode uses ExoPlayer2Activity.
                if(playerType==0){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        i = new Intent(CustomPlayer.this, MediaPlayer2Activity.class);
                    } else {
                        i = new Intent(CustomPlayer.this, MediaPlayerActivity.class);
                    }
                }else{
                    i = new Intent(CustomPlayer.this, ExoPlayer2Activity.class);
                }
                i.setAction(Intent.ACTION_VIEW);
                i.setPackage(getPackageName());
                i.setData(intent.getData());
                startActivity(i);
            }
        }
        finish();
    }

    private ZonePlayerData initData() {
        // Runs on a background thread inside WindowPlayerTask. Parse problems arrive through
        // onParseMessage.
        return (ZonePlayerData) new IntentDataParser(getApplicationContext(), getIntent(), this).parseIntentData();
    }

    private class WindowPlayerTask extends AsyncTask<Void,Void,ZonePlayerData>{
        @Override
        protected ZonePlayerData doInBackground(Void... voids) {
            return initData();
        }

        @Override
        protected void onPostExecute(ZonePlayerData zonePlayerData) {
            super.onPostExecute(zonePlayerData);
            // Null data means no popup is started, but the activity still finishes.
            if (zonePlayerData != null) {
                PopupPlayerService playerService = new PopupPlayerService();
                playerService.startService(getApplicationContext(), zonePlayerData);
            }
            finish();
        }
    }


    private void dialogOverlayPermission() {
        // No dialog is shown once the activity is finishing.
        if (isFinishing()) {
            return;
        }
        PlayerDialog.getInstance(DIALOG_OVERLAY_PERMISSION, this).show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
    }

    public void showOverlayPermissionWindow() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, IMGApplication.REQ_CODE_OVERLAY_PERMISSION);
    }
}
