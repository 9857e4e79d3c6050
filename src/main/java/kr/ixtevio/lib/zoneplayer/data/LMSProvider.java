package kr.ixtevio.lib.zoneplayer.data;

import android.content.Context;

import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;

/**
 * 저장된 학습(LMS) 기록을 돌려준다. 콜백은 부른 스레드에서 바로 불린다.
 */
public class LMSProvider extends BaseProvider {
    /**
     * LMSDBHelper.with keeps only the application context taken from this.
     */
    private final Context context;

    public LMSProvider(Context context) {
        this.context = context;
    }

    /** courseID가 비어 있으면(null) 모든 기록 */
    public void get(String courseID, ProviderCallback<LMSDTO> callback) {
        callback.onResult(LMSDBHelper.with(context).select(courseID));
    }

    /**
     * Same as get(courseID, callback), with the arguments in the other order.
     */
    public void get(ProviderCallback<LMSDTO> callback, String courseID) {
        get(courseID, callback);
    }

    /**
     * Deletes by lmsID alone, so dto must come from get.
     */
    public void delete(LMSDTO dto) {
        LMSDBHelper.with(context).delete(dto.getLmsID());
    }
}
