package kr.ixtevio.lib.zoneplayer.interfaces;

import kr.ixtevio.lib.zoneplayer.data.BookmarkData;

public interface BookmarkDeleteListener {
    void onDeleteBookmark(int position, BookmarkData bookmarkData, int totalSize);
}
