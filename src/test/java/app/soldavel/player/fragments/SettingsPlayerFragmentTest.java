package app.soldavel.player.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.aldevel.player.MainActivity;
import com.aldevel.player.R;
import com.aldevel.player.StartApp;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.soldavel.player.widgets.CustomDialog;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4;
import kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;

// The settings screen as the bottom bar opens it in the running app.
@RunWith(RobolectricTestRunner.class)
public class SettingsPlayerFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Stays null until a test mounts a card. While null, the wrapper reports only Robolectric's
     * own folders.
     */
    private File card;

    // Robolectric gives one app folder on external storage; a device with an SD card has a second one there
    private final Context device = new ContextWrapper(context) {
        @Override
        public Context getApplicationContext() {
            // Anything that takes the application context from the wrapper still gets the wrapper,
            // so it still sees the added card folder.
            return this;
        }

        @Override
        public File[] getExternalFilesDirs(String type) {
            File[] dirs = super.getExternalFilesDirs(type);
            // The app folder Robolectric made stays first and the card folder comes second. `card`
            // is read on every call, so mounting a card later in a test takes effect at once.
            return card == null ? dirs : new File[] {dirs[0], card};
        }
    };

    @Before
    public void setUp() throws Exception {
        // Firebase kept the first test's application; start it on this one
        FirebaseApp.clearInstancesForTest();
        StartApp.installProviders();
        // notifications off: the push switch starts off and onResume leaves the topics alone
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        MainActivity.CURRENT_ID = MainActivity.ID_HOME;
        MainActivity.setWebViewState(null);
        // Drops any instance left behind, so the getInstance call that follows builds the
        // singleton on the wrapper and not on a plain context.
        dropStorage();
        ContentFileManager.getInstance(device);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        // Opens settings the same way the user does. The assertion below fails if the bottom bar
        // shows some other screen.
        tap(R.id.iv_settings);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SettingsPlayerFragment);
    }

    @After
    public void tearDown() throws Exception {
        // Clears any download a test marked active, so the next test does not start with a running
        // download.
        activeDownload(null);
        controller.pause().stop().destroy();
        dropStorage();
    }

    // the storage singleton outlives one test's application here; the real app has only one
    private static void dropStorage() throws Exception {
        // The singleton is reached through its private static field `instance`. Renaming that
        // field breaks every test here at setup.
        Field files = ContentFileManager.class.getDeclaredField("instance");
        files.setAccessible(true);
        files.set(null, null);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click posted to the main looper, so the assertions that follow see its
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean checked(int id) {
        return ((Switch) activity.findViewById(id)).isChecked();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AlertDialog shown(String tag) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Gives null when no fragment with that tag is added. Tests rely on this to check that a
        // dialog is not showing.
        return dialog == null ? null : (AlertDialog) ((DialogFragment) dialog).getDialog();
    }

    private void enter(String value) {
        // The tag must match the one the fragment uses for its text entry. The dialog's view is
        // the EditText itself.
        AlertDialog dialog = shown("EDIT_TEXT_DIALOG");
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // as DownloadManager6 marks the download it runs, through the service's binder
    private static void activeDownload(ActiveDownload download) {
        try {
            // Within one process, asInterface gives back the service's own binder object, so the
            // active download is set on the service directly.
            IDownloadService.Stub.asInterface(Robolectric.setupService(DownloadService4.class).onBind(null))
                    .setActiveDownload(download);
        } catch (Exception e) {
            // Wraps the checked exception that the AIDL call declares.
            throw new RuntimeException(e);
        }
    }

    private static String topicQueue() {
        // firebase-messaging's own queue of topic operations, kept until it can reach Google Play services
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getString("topic_operation_queue", "");
    }

    @Test
    public void switchesKeepTheirSettings() {
        // Data network starts off, download notification and end-of-play alert start on, and debug
        // starts off. Each tap flips one of them.
        assertFalse(ConfigurationManager.getAllowDataNetwork(context));
        tap(R.id.sw_use_data);
        assertTrue(ConfigurationManager.getAllowDataNetwork(context));
        tap(R.id.sw_download_notification);
        assertFalse(ConfigurationManager.getUseDownloadNotification(context));
        tap(R.id.sw_play_end_alert);
        assertFalse(ConfigurationManager.getPlayEndAlert(context));
        tap(R.id.sw_debug);
        assertTrue(ConfigurationManager.getDebug(context));
    }

    @Test
    public void pushSwitchTakesOrLeavesTheTopicsAndOpensNotificationSettings() {
        assertFalse(checked(R.id.sw_push));
        tap(R.id.sw_push);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use-push", false));
        // Turning push on queues `S!` operations for the topics all and android. Turning it off
        // queues `U!` operations for the same topics.
        assertTrue(topicQueue().endsWith("S!all,S!android"));
        // Turning push on also opens the system notification settings for this package.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(context.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        tap(R.id.sw_push);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use-push", true));
        assertTrue(topicQueue().endsWith("U!all,U!android"));
    }

    @Test
    public void extSdCardRefusedWhileDownloadingElseStorageMoves() {
        // With no card mounted, the tap only shows a toast and the switch stays off.
        tap(R.id.sw_use_extSD);
        assertEquals(context.getString(R.string.dialog_message_no_ext_sd), ShadowToast.getTextOfLatestToast());
        assertFalse(checked(R.id.sw_use_extSD));

        // The card folder must be reported as mounted, or it is treated as absent.
        card = ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        // An empty request is enough to make a download appear to be running.
        activeDownload(new ActiveDownload(new ZoneDownloadReqData(), null));
        tap(R.id.sw_use_extSD);
        CustomDialog refused = (CustomDialog) activity.getSupportFragmentManager().findFragmentByTag("download-dialog");
        assertEquals(38, refused.getArguments().getInt("id"));
        assertEquals(context.getString(R.string.message_unable_change_storage), shadowOf(shown("download-dialog")).getMessage().toString());
        assertFalse(checked(R.id.sw_use_extSD));
        assertFalse(ConfigurationManager.getUseExtSDCard(context));

        // Once nothing is downloading, the same tap is accepted and storage moves to the card.
        activeDownload(null);
        tap(R.id.sw_use_extSD);
        assertTrue(ConfigurationManager.getUseExtSDCard(context));
        ContentFileManager files = ContentFileManager.getInstance(context);
        assertTrue(files.getFullDirString("s", "u", "c").startsWith(card.getPath()));
        // The total is in bytes, and 1024 * 1024 * 1024 = 1073741824 still fits in an int. Both
        // sides are cast to float, so 17179869184 bytes gives 16.0 before formatting, and not an
        // integer quotient.
        String total = String.valueOf(Lib.formatFloat((float) files.getCurrentTotalSpace() / (float) (1024 * 1024 * 1024)));
        assertTrue(text(R.id.tv_avail_size).startsWith(context.getString(R.string.settings_external_storage)));
        assertTrue(text(R.id.tv_avail_size).endsWith(context.getString(R.string.settings_total) + " " + total + " GB"));
    }

    @Test
    public void pickersAndSkipTimeEntry() {
        tap(R.id.layout_decoder);
        // The index picks the entry in decoder_option. The same index is both the stored mode and
        // the label shown.
        shadowOf(shown(SingleChoiceDialog.DIALOG_TAG)).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ConfigurationManager.getDecoderMode(context));
        assertEquals(context.getResources().getStringArray(R.array.decoder_option)[1], text(R.id.tv_decoder_option));

        tap(R.id.layout_rotation);
        shadowOf(shown(SingleChoiceDialog.DIALOG_TAG)).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ConfigurationManager.getRotation(context));
        assertEquals(context.getResources().getStringArray(R.array.rotation_option)[2], text(R.id.tv_rotation));

        tap(R.id.layout_skip_time);
        // 4 is refused with the "at least 5" message.
        enter("4");
        assertEquals(context.getString(R.string.value_5sec_over), ShadowToast.getTextOfLatestToast());
        tap(R.id.layout_skip_time);
        // 61 is refused with the "at most 60" message.
        enter("61");
        assertEquals(context.getString(R.string.value_60sec_under), ShadowToast.getTextOfLatestToast());
        // Both refusals left the default of 10 in place.
        assertEquals(10, ConfigurationManager.getFastSeekTime(context));
        tap(R.id.layout_skip_time);
        enter("30");
        assertEquals(30, ConfigurationManager.getFastSeekTime(context));
        // The label is the number followed by the seconds string, with no space between them.
        assertEquals("30" + context.getString(R.string.seconds), text(R.id.tv_skip_time));
    }

    // the first tap opens a 4 second window; the entry opens on the seventh tap counted in it
    private void tapVersionToAdminEntry() {
        for (int i = 0; i < 8; i++) {
            // Checked before every tap, so the entry must not open any earlier than the eighth.
            assertNull(shown("EDIT_TEXT_DIALOG"));
            tap(R.id.layout_version);
        }
    }

    @Test
    public void versionTapsOpenTheAdminEntryAndTheCodeTurnsAdminModeOn() throws Exception {
        // A lone tap whose window is then allowed to run out. The count must start over, so the
        // eight taps that follow still need all eight.
        tap(R.id.layout_version);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        tapVersionToAdminEntry();
        // A wrong code leaves admin mode off and the admin section hidden.
        enter("00000000");
        assertFalse(ConfigurationManager.getIsAdmin(context));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_admin).getVisibility());

        // The valid code comes from the device UUID and the fragment's private static ADMIN_CODE,
        // which is read here by reflection.
        Field field = SettingsPlayerFragment.class.getDeclaredField("ADMIN_CODE");
        field.setAccessible(true);
        String code = Lib.getAdminCode(Lib.getDeviceUUID(context), (String) field.get(null));
        // Lets the window from the earlier taps close, so the next run of taps starts a fresh
        // count.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        tapVersionToAdminEntry();
        enter(code);
        assertTrue(ConfigurationManager.getIsAdmin(context));
        assertEquals(context.getString(R.string.message_change_administrator), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_admin).getVisibility());
        // These switches can only be reached once the admin section is shown. Each one starts off.
        tap(R.id.sw_miracast_allow);
        tap(R.id.sw_capture_allow);
        tap(R.id.sw_play_rate_4x);
        tap(R.id.sw_drm_auth_ok);
        assertTrue(ConfigurationManager.getAllowMiracast(context));
        assertTrue(ConfigurationManager.getAllowCapture(context));
        assertTrue(ConfigurationManager.getAllowRate4x(context));
        assertTrue(ConfigurationManager.getAllowNonDRMAuth(context));
    }

    @Test
    public void sendComposesAnSmsWithTheDeviceIdAndBackGoesHome() {
        tap(R.id.iv_send);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // An SMS with no recipient. The body is the device id alone.
        assertEquals("sms:", sms.getDataString());
        assertEquals(Lib.getDeviceUUID(context), sms.getStringExtra("sms_body"));
        assertEquals("ID: " + Lib.getDeviceUUID(context), text(R.id.tv_device_id));

        // Back from settings returns to home and resets CURRENT_ID as well.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof HomeFragment);
        assertEquals(MainActivity.ID_HOME, MainActivity.CURRENT_ID);
    }
}
