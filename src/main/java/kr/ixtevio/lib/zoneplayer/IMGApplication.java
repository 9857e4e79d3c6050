package kr.ixtevio.lib.zoneplayer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import java.util.Locale;

import kr.co.ixtevio.lib.zonedrm.LibZoneDRM;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.util.BitmapCache;
import kr.ixtevio.lib.zoneplayer.util.Lib;

public class IMGApplication extends Application {
    public final static int REQ_CODE_OVERLAY_PERMISSION = 9999;
    private static IMGApplication instance;
    public static Context context;

    public static int mZoneHttpDPort;
    public static boolean mZoneHttpDStart;

    static {
        // The static block runs at class load, before any screen inflates resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        context = getApplicationContext();

        String localeString;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty value means no saved locale, and the system locale is kept.
        localeString = sp.getString("set_locale","");

        if(!localeString.equals("")){
            Locale locale;

            // zh-TW must be tested before the generic zh prefix, or it would map to simplified
            // Chinese.
            if(localeString.equals("zh-TW")) locale = Locale.TRADITIONAL_CHINESE; //zh-TW 번체
            else if(localeString.startsWith("zh")) locale = Locale.CHINA; //모든 zh 간체

            else if(localeString.equals("pt-BR")) locale = new Locale("pt","BR");
            else if(localeString.equals("bn-IN") || localeString.startsWith("bn")) locale = new Locale("bn","IN");
            else{
                // Other tags keep only the language part. For example, "en-US" gives "en" and the
                // region is dropped.
                String language = localeString;
                if(localeString.contains("-")){
                    int dash = localeString.indexOf('-');
                    language  = localeString.substring(0, dash);
                }
                locale = new Locale(language);
            }
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        ContentFileManager.getInstance(this);
        ContentsDatabase2.getInstance(this);

        // Starting here makes the first LibZoneDRM, which loads the native library and sets the
        // certificate folder.
        mZoneHttpDStart = startZoneHttpD();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Android calls onTerminate only in emulated processes.
        destroyZoneHttpD();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        BitmapCache.getInstance(getApplicationContext()).clear();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public static Context getContext() {
        return instance;
    }

    public static Resources getAppResources() {
        if (instance == null) return null;
        return instance.getResources();
    }

    private boolean startZoneHttpD() {
        if (mZoneHttpDStart) return true;

        LibZoneDRM ld = new LibZoneDRM(getApplicationContext());
        // startHttpd ignores later roots once running, so "/" is the root for the process.
        int res = ld.startHttpd("/");
        if (res == 0) {
            // The port is stored only when the start returns 0; otherwise it stays 0.
            mZoneHttpDPort = ld.getPort();
            return true;
        } else {
            Lib.toaster(getApplicationContext(),"ZoneHttpD 시작 오류: " + res);
        }

        return false;
    }

    private void destroyZoneHttpD() {
        if (mZoneHttpDStart) {
            // A new instance can stop the server because LibZoneDRM keeps the httpd state in
            // static fields.
            LibZoneDRM ld = new LibZoneDRM(getApplicationContext());
            ld.stopHttpd();
            mZoneHttpDStart = false;
        }
    }
}
