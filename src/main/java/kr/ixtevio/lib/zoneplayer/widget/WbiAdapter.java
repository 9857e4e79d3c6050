package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.interfaces.WbiSelectListener;

public class WbiAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater li;
    private ArrayList<Wbi> wbiArrayList;
    private int currentIndex;

    private WbiSelectListener wbiSelectListener;

    private View.OnClickListener selectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (wbiSelectListener != null) {
                // The tag is the adapter position set in getView, so the list must not change
                // between binding and the click or get() may point at another item or go out of
                // range.
                wbiSelectListener.onSelected((Integer) v.getTag(), wbiArrayList.get((Integer) v.getTag()));
            }
        }
    };

    private static class ViewHolder {
        View layoutRow;
        TextView tvTitle;

        ViewHolder(View layoutRow, TextView tvTitle) {
            this.layoutRow = layoutRow;
            this.tvTitle = tvTitle;
        }
    }

    public WbiAdapter(Context c) {
        context= c;
        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public WbiAdapter(Context c, ArrayList<Wbi> list) {
        context= c;
        wbiArrayList = list;
        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOnSelectListener(WbiSelectListener listener) {
        this.wbiSelectListener = listener;
    }

    /**
     * The list is stored by reference, not copied; callers must call notifyDataSetChanged on the
     * adapter afterward for the view to refresh.
     */
    public void setList(ArrayList<Wbi> list) {
        this.wbiArrayList = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be built with the one-argument
        // constructor before setList.
        return (wbiArrayList == null) ? 0 : wbiArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return (getCount() > position) ? wbiArrayList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View layoutRow;
        TextView tvTitle;

        if (view == null) {
            view = li.inflate(R.layout.row_wbi, parent, false);
            layoutRow = view.findViewById(R.id.layout_row);
            tvTitle = view.findViewById(R.id.tv_title);

            view.setTag(new ViewHolder(layoutRow, tvTitle));
        } else {
            ViewHolder holder = (ViewHolder) view.getTag();
            layoutRow = holder.layoutRow;
            tvTitle = holder.tvTitle;
        }
        // The row's tag carries the position so the shared selectListener can tell which row was
        // tapped; it must be reset on every bind because recycled rows change position.
        layoutRow.setTag(position);
        layoutRow.setOnClickListener(selectListener);

        // Numbering is 1-based; for position 2 of 5 items the text starts with "[3/5] ".
        // wbiArrayList is read directly here, so it must be non-null whenever rows are drawn.
        tvTitle.setText("[" + (position + 1) + "/" + wbiArrayList.size() + "] " + ((Wbi) getItem(position)).title);
        // Style and color are reset first because a recycled row may still hold the bold highlight
        // from an earlier position.
        tvTitle.setTypeface(null, Typeface.NORMAL);
        tvTitle.setTextColor(context.getResources().getColor(R.color.gray_900));

        // currentIndex starts at 0, so the first row is highlighted until setCurrentIndex is
        // called.
        if (currentIndex == position) {
            tvTitle.setTextColor(context.getResources().getColor(R.color.indigo_700));
            tvTitle.setTypeface(null, Typeface.BOLD);
        }

        return view;
    }
}
