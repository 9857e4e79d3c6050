package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.SubtitlesLangSelectListener;

/**
 * 자막 언어 목록
 */
public class SubtitlesLangAdapter extends BaseAdapter {

    private LayoutInflater li;
    private ArrayList<String> langList;
    private SubtitlesLangSelectListener selectListener;

    private View.OnClickListener rowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the position that getView set for the row's current content.
            int position = (Integer) v.getTag();
            if (selectListener != null) {
                // The list is held by reference and read at click time.
                selectListener.onSelectSubtitlesLang(position, langList.get(position));
            }
        }
    };

    public SubtitlesLangAdapter(Context c) {
        li = LayoutInflater.from(c);
    }

    public void setOnSubtitlesLangSelectListener(SubtitlesLangSelectListener listener) {
        this.selectListener = listener;
    }

    public void setSubtitlesList(ArrayList<String> list) {
        // Not copied. A null list shows as empty. Later changes to the list need
        // notifyDataSetChanged.
        langList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (langList == null) ? 0 : langList.size();
    }

    /**
     * null when the position is outside the list: the player asks for its subtitles index
     * before (or without) any subtitles being loaded.
     */
    @Override
    public String getItem(int position) {
        return (position >= 0 && position < getCount()) ? langList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = li.inflate(R.layout.row_subtitles_lang, parent, false);
        }
        ((TextView) view.findViewById(R.id.tv_title)).setText(getItem(position));
        View row = view.findViewById(R.id.layout_row);
        row.setTag(position);
        row.setOnClickListener(rowListener);
        return view;
    }
}
