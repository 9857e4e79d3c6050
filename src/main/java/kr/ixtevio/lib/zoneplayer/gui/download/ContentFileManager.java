package kr.ixtevio.lib.zoneplayer.gui.download;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * 다운로드한 강의 파일의 위치: 내부 저장소, 또는 설정되어 있고 SD 카드가 있으면 외부 SD 카드.
 * 폴더는 사이트/사용자/과목, 파일명은 강의ID_원본이름_화질.확장자
 */
public class ContentFileManager {
    /**
     * Built from the application context, so it never holds an Activity.
     */
    private static ContentFileManager instance;

    private final Context context;
    public String mIntSDCardPath;
    public String mExtSDCardPath;
    private boolean mUseExtSDCard;

    /**
     * synchronized so that two first calls still create only one instance.
     */
    public static synchronized ContentFileManager getInstance(Context context) {
        if (instance == null)
            instance = new ContentFileManager(context.getApplicationContext());
        return instance;
    }

    private ContentFileManager(Context context) {
        this.context = context;
        initialize();
    }

    /**
     * Public so callers can re-read the folders and the setting after storage changes. The SD card
     * is used only if the setting is on and a card was found.
     */
    public void initialize() {
        File[] dirs = context.getExternalFilesDirs(null);
        // dirs[0] is the primary external folder. When it is absent or null, the internal files
        // folder is used.
        mIntSDCardPath = (dirs.length > 0 && dirs[0] != null ? dirs[0] : context.getFilesDir()).getPath();
        mExtSDCardPath = findExtSDCard(dirs);
        mUseExtSDCard = ConfigurationManager.getUseExtSDCard(context) && mExtSDCardPath != null;
    }

    // 앱 전용 외부 폴더 중 두 번째부터가 이동식 저장소(SD 카드)
    private String findExtSDCard(File[] dirs) {
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[i])))
                return dirs[i].getPath();
        }
        return null;
    }

    /**
     * Checks storage now, not the path cached by initialize.
     */
    public boolean availExtSDCard() {
        return findExtSDCard(context.getExternalFilesDirs(null)) != null;
    }

    /** SD 카드가 없으면 사용으로 바꾸지 않고 false */
    public boolean setUseExtSDCard(boolean use) {
        if (use && !availExtSDCard())
            return false;
        // getRootPath still needs the path cached by initialize. While that is null, files stay
        // internal.
        mUseExtSDCard = use;
        return true;
    }

    private String getRootPath() {
        return mUseExtSDCard && mExtSDCardPath != null ? mExtSDCardPath : mIntSDCardPath;
    }

    public String getFullDirString(String siteID, String userID, String courseID) {
        return new File(getRootPath() + "/" + siteID + "/" + userID + "/" + courseID).getPath();
    }

    public File makeSubDirectory(String siteID, String userID, String courseID) {
        return makeDirs(getFullDirString(siteID, userID, courseID));
    }

    public File makeDirs(String dir) {
        File file = new File(dir);
        if (!file.isDirectory())
            file.mkdirs();
        return file;
    }

    /** isPath: DRM 서버 기준 경로(true) 또는 전체 URL(false)에서 파일 이름만 꺼낸다 */
    public String parseFileName(String fileName, boolean isPath) {
        String name = isPath ? fileName : Uri.parse(fileName).getLastPathSegment();
        if (name == null)
            return "";
        // "a/b/lec.mp4" gives "lec.mp4". A name with no slash is returned whole.
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /** 확장자 없는 저장 파일명. isWbi이면 name은 WBI 항목 ID */
    public String getFileNameString(String lectureID, String name, String videoQuality, boolean isWbi) {
        // No quality and no extension; makeFileFullPath adds ".zdm" or ".mp4".
        if (isWbi)
            return lectureID + "_" + name;
        return joinName(lectureID, parseFileName(name, false), videoQuality);
    }

    private String joinName(String lectureID, String name, String videoQuality) {
        // Lecture "L1", name "intro.mp4" and quality "HD" give "L1_intro_HD". A blank quality
        // gives "L1_intro".
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot: ".mp4" stays the whole base.
        String base = dot > 0 ? name.substring(0, dot) : name;
        return lectureID + "_" + base + (StringUtil.isNotBlank(videoQuality) ? "_" + videoQuality : "");
    }

    private String extension(String name) {
        int dot = name.lastIndexOf('.');
        // Includes the dot, so "intro.mp4" gives ".mp4". No dot, or a leading dot only, gives "".
        return dot > 0 ? name.substring(dot) : "";
    }

    /** 인증서 다운로드 때 저장해 둘 파일 경로: makeFile이 같은 값으로 만드는 경로와 같다 */
    public String parseCertificateFileName(String siteID, String userID, String courseID, String lectureID,
                                           String fileName, String videoQuality, boolean isPath) {
        String name = parseFileName(fileName, isPath);
        // Must build the name exactly as makeFile does, or the saved certificate path and the file
        // differ. Example: ".../S/U/C/L1_intro_HD.mp4".
        return new File(getFullDirString(siteID, userID, courseID), joinName(lectureID, name, videoQuality) + extension(name)).getPath();
    }

    /** fileName은 parseFileName으로 꺼낸 이름. 실패하면 null */
    public File makeFile(File dir, String lectureID, String fileName, String videoQuality, boolean newFile) {
        return makeFile(dir, joinName(lectureID, fileName, videoQuality) + extension(fileName), newFile);
    }

    /** 없으면 빈 파일을 만든다. 있던 파일은 두어 ResumeAsyncTask가 그 길이부터 이어받는다(Range). 실패하면 null */
    public File makeFile(File dir, String fileName, boolean newFile) {
        try {
            return createFile(new File(dir, fileName));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** WBI 항목 파일 */
    public File makeFileFullPath(File dir, String lectureID, String wbiID, boolean isCert, boolean newFile) throws IOException {
        String name = getFileNameString(lectureID, wbiID, null, true) + (isCert ? ".zdm" : ".mp4");
        return createFile(new File(dir, name));
    }

    private File createFile(File file) throws IOException {
        makeDirs(file.getParent());
        if (!file.exists() && !file.createNewFile())
            throw new IOException("cannot create " + file.getPath());
        return file;
    }

    public boolean deleteFile(String path) {
        if (StringUtil.isBlank(path))
            return false;
        File file = new File(path);
        // Also false when the file does not exist.
        return file.exists() && file.delete();
    }

    /** 그 경로의 저장소가 있고 쓸 공간이 있는지 */
    public boolean isAvailSpace(String path) {
        // A path that names no partition also reports 0 usable bytes.
        return path != null && new File(path).getUsableSpace() > 0;
    }

    public long getCurrentUsableSpace() {
        // Follows the current SD card choice, so the value changes after setUseExtSDCard.
        return new File(getRootPath()).getUsableSpace();
    }

    public long getCurrentTotalSpace() {
        return new File(getRootPath()).getTotalSpace();
    }
}
