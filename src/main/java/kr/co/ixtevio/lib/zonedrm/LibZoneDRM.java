package kr.co.ixtevio.lib.zonedrm;

import android.content.Context;
import android.util.Log;

import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * LibZoneDRM 라이브러리 연동 모듈
 */
public class LibZoneDRM {
    /**
     * Every constructor call sets this to the app's internal files directory. Certificate
     * save/load and httpd calls pass it to native code, so it is null until one LibZoneDRM has
     * been built.
     */
    public static String SAVE_CERT_FOLDER;
    public static boolean IS_DEBUG = true;
    private static final String TAG = "VENDORLIB/DRM";

    private static final String CERT_API_URI = "http://api.licence-server.example:80/service/certificate/%s";
    private static final String APPLICATION = "android-player";

    /**
     * These are static, so the httpd state is shared by all instances. A fresh instance built only
     * to stop the server still sees it as started.
     */
    private static boolean HTTPD_STARTED = false;
    private static int HTTPD_STATUS = -1;


    /**
     * Set only after loadLibrary returns, so later instances skip the load.
     */
    public static boolean LOAD_CERTIFICATE_SO = false;

    /**
     * After the first instance, the native load is skipped. SAVE_CERT_FOLDER and the native debug
     * flag are still reset on every construction.
     */
    public LibZoneDRM(Context context) {
        if (!LOAD_CERTIFICATE_SO) {
            System.loadLibrary("zonedrm");
            try {
                if (IS_DEBUG) {
                    Log.v(TAG, "load zonedrm library: OK");
                }

                LOAD_CERTIFICATE_SO = true;
            } catch (UnsatisfiedLinkError e) {
                if (IS_DEBUG) Log.e(TAG, "Can't load zonedrm library: " + e);
                System.exit(1);
            } catch (SecurityException e) {
                if (IS_DEBUG) Log.e(TAG, "Encountered a security issue when loading zonedrm library: " + e);
                System.exit(1);
            } catch (Exception e) {
                Log.e(TAG, "issue when loading zonedrm library: " + e);
                System.exit(1);
            }
        }

        //인증서 저장 위치 셋팅
        SAVE_CERT_FOLDER = context.getFilesDir().toString();

        setDebug(IS_DEBUG);
    }

    /**
     * 라이브러리의 디버깅 모드 사용 여부를 지정한다.
     */
    public void setDebug(boolean debug) {
        // The native side takes the flag as an int: 1 for on, 0 for off.
        if (debug)
            nativeSetDebug(1);
        else
            nativeSetDebug(0);
    }

    /*
     * @return 네이티브 라이브러리의 마지막 오류 메시지
     */
    public String lastErrorMessage() {
        return nativeLastErrorMessage();
    }

    /**
     * 인증서 루트를 지정한다.
     */
    public void setCertificateRoot(String dru) {
        nativeSetCertificateRoot(dru);
    }

    /**
     * 인증서 요청 API 호출하여 인증서를 저장합니다.
     *
     * @param bdru 온라인 DRU 주소
     * @param appid 응용프로그램 ID
     * @param uid 응용프로그램 사용자의 ID
     * @param mobile 사용자의 휴대전화번호
     * @param pname 사용자의 이름
     * @param extra 추가 정보
     * @param conts 사용자의 컨텐츠 암호화 코드
     * @param duid 장치의 고유 ID
     */
    public int saveCertificate(String bdru, String appid, String uid, String mobile, String pname, String extra, String conts, String duid) {
        // CERT_API_URI is passed as is, with its %s placeholder unfilled.
        return nativeSaveCertificate(CERT_API_URI, bdru, appid, uid, mobile, pname, extra, APPLICATION, conts, SAVE_CERT_FOLDER, duid);
    }
    public int saveCertificate(String bdru, String appid, String uid, String mobile, String pname, String extra, String api, String conts, String duid) {
        // When StringUtil.isNotBlank rejects api, APPLICATION is sent instead, the same as the
        // overload above.
        if (StringUtil.isNotBlank(api)){
            return nativeSaveCertificate(CERT_API_URI, bdru, appid, uid, mobile, pname, extra, api, conts, SAVE_CERT_FOLDER, duid);
        }else{
            return nativeSaveCertificate(CERT_API_URI, bdru, appid, uid, mobile, pname, extra, APPLICATION, conts, SAVE_CERT_FOLDER, duid);
        }
    }

    /**
     * 로컬에 저장된 PMS 파일 인증서 정보를 가져옵니다.
     *
     * @param pms PMS 파일명
     * @return 인증서 정보
     */
    public CertificateInfo getLocalCertificate(String pms) {
        // Returns null on any nonzero load result. The getters take no arguments, so they must run
        // right after the load they belong to, with no other load in between.
        CertificateInfo certInfo = new CertificateInfo();

        int result = nativeLoadCertificate(pms, SAVE_CERT_FOLDER);
        if (result != 0) return null;

        certInfo.createDate = nativeGetCreateDate();
        certInfo.accessWay1 = nativeGetAccessWay1();
        certInfo.accessWay2 = nativeGetAccessWay2();
        certInfo.accessWay3 = nativeGetAccessWay3();
        certInfo.accessWay4 = nativeGetAccessWay4();
        certInfo.startDate = nativeGetStartDate();
        certInfo.endDate = nativeGetEndDate();
        certInfo.maxPlayCount = nativeGetMaxPlayCount();
        certInfo.curPlayCount = nativeGetCurPlayCount();

        return certInfo;
    }

    public int startHttpd(String httpRoot) {
        // Only a start that has not yet succeeded reaches native code. After a success, later
        // calls return the cached 0 and ignore the new httpRoot. After a failure the flag stays
        // false, so the next call tries again.
        if (!HTTPD_STARTED) {
            HTTPD_STATUS = nativeStartHttpd(httpRoot, SAVE_CERT_FOLDER);
            HTTPD_STARTED = HTTPD_STATUS == 0;
            return HTTPD_STATUS;
        } else {
            return HTTPD_STATUS;
        }
    }

    public int stopHttpd() {
        if (HTTPD_STARTED) {
            // The flag is cleared before the native stop, so an error from stop still lets a later
            // startHttpd call native code again.
            HTTPD_STARTED = false;
            return nativeStopHttpd();
        } else {
            // Stopping a server that was never started reports 0.
            return 0;
        }
    }

    public int getPort() {
        return nativeGetPort();
    }


    public void setCertificateGlobalFile(String fileName) {
        nativeSetCertificateGlobalFile(fileName);
    }

    /**
     * Same field reads as getLocalCertificate, but the load passes no save folder. The null and
     * ordering rules are the same.
     */
    public CertificateInfo getGlobalCertificate(String pmb) {
        CertificateInfo certInfo = new CertificateInfo();

        int result = nativeLoadGlobalCertificate(pmb);
        if (result != 0) return null;

        certInfo.createDate = nativeGetCreateDate();
        certInfo.accessWay1 = nativeGetAccessWay1();
        certInfo.accessWay2 = nativeGetAccessWay2();
        certInfo.accessWay3 = nativeGetAccessWay3();
        certInfo.accessWay4 = nativeGetAccessWay4();
        certInfo.startDate = nativeGetStartDate();
        certInfo.endDate = nativeGetEndDate();
        certInfo.maxPlayCount = nativeGetMaxPlayCount();
        certInfo.curPlayCount = nativeGetCurPlayCount();

        return certInfo;
    }

    public int encorderOpen() {
        return nativeEncorderOpen();
    }

    public int encorderClose() {
        return nativeEncorderClose();
    }

    public byte[] encorderEncode(byte[] indata, long dataLen) {
        return nativeEncorderEncode(indata, dataLen);
    }

    public int encorderToFile(String pms, String inFileName, String outFileName) {
        return nativeEncorderToFile(pms, inFileName, outFileName);
    }

    public String makeCertificate(String baseURL, String appID, String pmsName) {
        // The value 3 goes to the native parameter named timeOut.
        return nativeMakeCertificate(3, baseURL, appID, pmsName);
    }

    private native void nativeSetCertificateRoot(String str);

    private native void nativeSetDebug(int i);

    private native String nativeLastErrorMessage();

    private native String nativeMakeCertificate(int timeOut, String baseURL, String appID, String pmsName);

    private native int nativeSaveCertificate(String resource, String bdru, String appid, String uid, String mobile, String pname, String extra, String api, String conts, String saveFolder, String duid);

    private native int nativeLoadCertificate(String pmb, String saveFolder);

    private native long nativeGetCreateDate();
    private native int nativeGetAccessWay1();
    private native int nativeGetAccessWay2();
    private native int nativeGetAccessWay3();
    private native int nativeGetAccessWay4();
    private native long nativeGetStartDate();
    private native long nativeGetEndDate();
    private native long nativeGetMaxPlayCount();
    private native long nativeGetCurPlayCount();

    private native int nativeStartHttpd(String httpRoot, String saveFolder);
    private native int nativeStopHttpd();
    private native int nativeGetPort();

    private native void nativeSetCertificateGlobalFile(String str);
    private native int nativeLoadGlobalCertificate(String pmb);
    private native int nativeEncorderOpen();
    private native int nativeEncorderClose();
    private native byte[] nativeEncorderEncode(byte[] indata, long dataLen);
    private native int nativeEncorderToFile(String pms, String inFileName, String outFileName);



}
