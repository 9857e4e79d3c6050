package kr.ixtevio.lib.zoneplayer.interfaces;

import kr.ixtevio.lib.zoneplayer.data.Wbi;

/**
 * Callback receiving the position and item.
 */
public interface WbiSelectListener {
    void onSelected(int position, Wbi wbi);
}
