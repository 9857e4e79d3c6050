package kr.ixtevio.lib.zoneplayer.data;

import java.util.List;

/**
 * 로컬 저장소에서 목록을 읽어 콜백으로 돌려주는 제공자의 기반
 */
public abstract class BaseProvider {
    /**
     * The provider hands over the whole list in one call.
     */
    public interface ProviderCallback<T> {
        void onResult(List<T> list);
    }
}
