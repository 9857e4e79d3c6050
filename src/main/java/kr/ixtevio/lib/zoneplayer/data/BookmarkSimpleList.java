package kr.ixtevio.lib.zoneplayer.data;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.util.StringUtil;

public class BookmarkSimpleList implements BaseInterface {
    private ArrayList<BookmarkData> bookmarkArrayList = new ArrayList<BookmarkData>();

    /**
     * The list itself is returned; adding through it skips the duplicate check in add.
     */
    public ArrayList<BookmarkData> getArrayList() {
        return bookmarkArrayList;
    }

    /**
     * Refuses a bookmark whose start time is already in the list.
     */
    public boolean add(BookmarkData bookmark) {
        for (BookmarkData b : bookmarkArrayList) {
            // Duplicates are found by startTime alone; title and index are not compared.
            if (StringUtil.equals(b.startTime, bookmark.startTime)) {
                return false;
            }
        }
        bookmarkArrayList.add(bookmark);
        return true;
    }

    public boolean remove(BookmarkData bookmark) {
        // BookmarkData does not override equals, so only the same instance is removed. A copy read
        // from a Parcel never matches.
        return bookmarkArrayList.remove(bookmark);
    }

    public BookmarkData get(int idx) {
        // An idx out of range throws IndexOutOfBoundsException.
        return bookmarkArrayList.get(idx);
    }

    public int size() {
        return bookmarkArrayList.size();
    }

    public void clear() {
        bookmarkArrayList.clear();
    }
}
