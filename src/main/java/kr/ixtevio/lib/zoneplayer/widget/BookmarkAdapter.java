package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkDeleteListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkSelectListener;
import kr.ixtevio.lib.zoneplayer.util.Lib;

/**
 * 북마크 목록. 목록은 복사하지 않고 호출한 쪽의 ArrayList를 그대로 보여준다.
 */
public class BookmarkAdapter extends BaseAdapter {

    private LayoutInflater li;
    private ArrayList<BookmarkData> bookmarkList;
    private BookmarkSelectListener selectListener;
    private BookmarkDeleteListener deleteListener;

    private View.OnClickListener rowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is set in getView to the position the view shows now, so a recycled view
            // reports its current row.
            int position = (Integer) v.getTag();
            if (v.getId() == R.id.iv_delete) {
                if (deleteListener != null) {
                    // The size is read at click time, before anything is removed, from the
                    // caller's list.
                    deleteListener.onDeleteBookmark(position, bookmarkList.get(position), bookmarkList.size());
                }
            } else if (selectListener != null) {
                selectListener.onSelectedBookmark(position, bookmarkList.get(position));
            }
        }
    };

    public BookmarkAdapter(Context c, ArrayList<BookmarkData> list) {
        li = LayoutInflater.from(c);
        bookmarkList = list;
    }

    public void setOnBookmarkSelectListener(BookmarkSelectListener listener) {
        this.selectListener = listener;
    }

    public void setOnBookmarkDeleteListener(BookmarkDeleteListener listener) {
        this.deleteListener = listener;
    }

    @Override
    public int getCount() {
        // A null list shows as empty.
        return (bookmarkList == null) ? 0 : bookmarkList.size();
    }

    @Override
    public Object getItem(int position) {
        return bookmarkList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = li.inflate(R.layout.row_bookmark, parent, false);
        }
        // The caller's list is read directly. After changing it, call notifyDataSetChanged, or
        // positions and tags go stale.
        BookmarkData bookmark = bookmarkList.get(position);
        // If startTime is not a number, it is shown as stored. Example: "90" is passed on as 90000
        // ms.
        String time = bookmark.startTime;
        try {
            // startTime is in seconds
            time = Lib.millisToString(Long.parseLong(bookmark.startTime) * 1000);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        ((TextView) view.findViewById(R.id.tv_title)).setText(bookmark.title);
        ((TextView) view.findViewById(R.id.tv_time)).setText(time);

        View row = view.findViewById(R.id.layout_row);
        View delete = view.findViewById(R.id.iv_delete);
        // The row and the delete icon share one listener, and the view id tells them apart.
        row.setTag(position);
        delete.setTag(position);
        row.setOnClickListener(rowListener);
        delete.setOnClickListener(rowListener);
        return view;
    }
}
