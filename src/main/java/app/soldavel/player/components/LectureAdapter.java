package app.soldavel.player.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevel.player.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;

/**
 * Lists downloaded lectures, with a click to select a row and a long press to delete one.
 */
public class LectureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private List<ZoneDownloadData> mLectureList;
	private LectureAdapterListener mListener;
	
	public interface LectureAdapterListener {
		void onItemSelectedListener(int position);
		void onDeleteSelectedListener(int position);
	}
	
	public LectureAdapter(Context context){
		mContext = context;
		mLectureList = new ArrayList<ZoneDownloadData>();
		mLayoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = mLayoutInflater.inflate(R.layout.row_lecture, parent, false);

		return new ItemBaseViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		final ItemBaseViewHolder viewHolder = (ItemBaseViewHolder)holder;
		viewHolder.bind(mLectureList.get(position));
		viewHolder.mLayoutLecture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// The layout position is read at click time rather than the bound position,
					// because inserts, removes and moves shift rows without rebinding them.
					mListener.onItemSelectedListener(holder.getLayoutPosition());
				}
			}
		});
		viewHolder.mLayoutLecture.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mListener != null) {
					mListener.onDeleteSelectedListener(holder.getLayoutPosition());
				}
				// Returning true consumes the long press, so a click does not also fire after it.
				return true;
			}
		});
	}

	@Override
	public int getItemCount() {
		return mLectureList.size();
	}

	public void setOnSelectedListener(LectureAdapterListener listener) {
		mListener = listener;
	}

	/**
	 * The caller's list is copied into the adapter's own list, and no change is notified;
	 * updateList adds the notify call.
	 */
	public void setLectureList(List<ZoneDownloadData> list) {
		mLectureList.clear();
		mLectureList.addAll(list);
	}
	
	public void updateList(List<ZoneDownloadData> list){
		setLectureList(list);
		notifyDataSetChanged();
	}

	public ArrayList<ZoneDownloadData> getLectureList() {
		// The cast holds because the constructor always creates an ArrayList, and the caller gets
		// the live backing list, not a copy.
		return (ArrayList<ZoneDownloadData>)mLectureList;
	}
	
	public ZoneDownloadData getItem(int position){
		return mLectureList.get(position);
	}

	public void addItem(ZoneDownloadData item) {
		mLectureList.add(item);
		notifyItemInserted(mLectureList.size() - 1);
	}

	public int addItem(int position, ZoneDownloadData item) {
		// Positions past the end are clamped to an append, and the index actually used is
		// returned; a negative position is not clamped.
		if (position > mLectureList.size()) {
			position = mLectureList.size();
		}
		mLectureList.add(position, item);
		notifyItemInserted(position);
		return position;
	}

	public void removeItem(ZoneDownloadData item) {
		// An item that is not present gives -1, and remove(-1) throws.
		int position = mLectureList.indexOf(item);
		mLectureList.remove(position);
		notifyItemRemoved(position);
	}

	public void move(int fromPosition, int toPosition) {
		// This swaps the two entries and does not shift the ones between them, so it only matches
		// notifyItemMoved for neighbouring positions, as in step-by-step dragging.
		Collections.swap(mLectureList, fromPosition, toPosition);
		notifyItemMoved(fromPosition, toPosition);
	}
	
	public class ItemBaseViewHolder extends RecyclerView.ViewHolder {
		TextView tvLectureName;
		ProgressBar pbProgress;
		public View mLayoutLecture;

		ItemBaseViewHolder(View itemView) {
			super(itemView);
			tvLectureName = (TextView) itemView.findViewById(R.id.tv_lecture_name);
			pbProgress = (ProgressBar)itemView.findViewById(R.id.pb_progress);
			mLayoutLecture = itemView.findViewById(R.id.row_lecture);
		}

		void bind(ZoneDownloadData data) {
			tvLectureName.setText(data.lectureName);
			pbProgress.setProgress(data.progressRate);
		}
	}
	
	// timeSec is in seconds; formats as yyyy.MM.dd
	private String getFormatDate(long timeSec) {
		Calendar cal = Calendar.getInstance();
		// Seconds are scaled to milliseconds for Calendar; 1700000000 becomes 1700000000000.
		cal.setTimeInMillis(timeSec * 1000);

		int years = cal.get(Calendar.YEAR);
		int months = cal.get(Calendar.MONTH);
		int days = cal.get(Calendar.DATE);
		
		// Calendar.MONTH is zero-based, so January reads 0 and is printed as 01.
		return String.format("%04d.%02d.%02d", years, months + 1, days);
	}
}
