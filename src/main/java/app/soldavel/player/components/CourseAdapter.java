package app.soldavel.player.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevel.player.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.CircleImageView;

/**
 * Lists the courses of one site, with a click to open a course and a long press to delete one.
 */
public class CourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private List<CourseInfoData> mCourseList;
	private CourseAdapterListener mListener;

	public interface CourseAdapterListener {
		void onItemSelectedListener(int position, boolean isCert, int intRemainTime);
		void onDeleteSelectedListener(int position);
	}

	public CourseAdapter(Context context) {
		mContext = context;
		mCourseList = new ArrayList<CourseInfoData>();
		mLayoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row itself.
		View view = mLayoutInflater.inflate(R.layout.row_course, parent, false);

		return new ItemBaseViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		// The cast holds because onCreateViewHolder only makes ItemBaseViewHolder.
		final ItemBaseViewHolder viewHolder = (ItemBaseViewHolder) holder;
		viewHolder.bind(mCourseList.get(position));
		viewHolder.mLayoutCourse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// read at click time: dragging moves rows without rebinding them
					int current = holder.getLayoutPosition();
					CourseInfoData data = mCourseList.get(current);
					mListener.onItemSelectedListener(current, data.isCert, data.intRemainTime);
				}
			}
		});
		// Returning true consumes the long press, so the click listener does not also fire after a
		// delete gesture.
		viewHolder.mLayoutCourse.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mListener != null) {
					// The position is read at press time, for the same reason as in the click
					// listener.
					mListener.onDeleteSelectedListener(holder.getLayoutPosition());
				}
				return true;
			}
		});
	}

	@Override
	public int getItemCount() {
		return mCourseList.size();
	}

	public void setOnSelectedListener(CourseAdapterListener listener) {
		mListener = listener;
	}

	// The caller's list is copied, so the caller may keep filling its own list; updateList also notifies.
	public void setCourseList(List<CourseInfoData> list) {
		mCourseList.clear();
		mCourseList.addAll(list);
	}

	public void updateList(List<CourseInfoData> list) {
		setCourseList(list);
		notifyDataSetChanged();
	}

	/**
	 * Returns the adapter's own list, not a copy. The cast holds because mCourseList is only ever
	 * the ArrayList made in the constructor. A caller that changes the list must notify the
	 * adapter itself.
	 */
	public ArrayList<CourseInfoData> getCourseList() {
		return (ArrayList<CourseInfoData>) mCourseList;
	}

	public CourseInfoData getItem(int position) {
		return mCourseList.get(position);
	}

	/**
	 * The item is found by equals, and only the first match is removed. An item not in the list is
	 * ignored without a notify.
	 */
	public void removeItem(CourseInfoData item) {
		int position = mCourseList.indexOf(item);
		if (position > -1) {
			mCourseList.remove(position);
			notifyItemRemoved(position);
		}
	}

	/**
	 * A swap is a move only between neighbouring rows, which is how ItemTouchHelperCallback calls
	 * it. Positions out of range throw IndexOutOfBoundsException.
	 */
	public void move(int fromPosition, int toPosition) {
		Collections.swap(mCourseList, fromPosition, toPosition);
		notifyItemMoved(fromPosition, toPosition);
	}

	public class ItemBaseViewHolder extends RecyclerView.ViewHolder {
		CircleImageView ivCourseThumb;
		TextView tvCourseName;
		TextView tvTeacherName;
		TextView tvEndTime;
		View mLayoutCourse;

		ItemBaseViewHolder(View itemView) {
			super(itemView);
			ivCourseThumb = (CircleImageView) itemView.findViewById(R.id.iv_course_thumb);
			tvCourseName = (TextView) itemView.findViewById(R.id.tv_course_name);
			tvTeacherName = (TextView) itemView.findViewById(R.id.tv_teacher);
			tvEndTime = (TextView) itemView.findViewById(R.id.tv_end_time);
			mLayoutCourse = itemView.findViewById(R.id.row_course);
		}

		void bind(CourseInfoData data) {
			// The image is reset first so a recycled row never keeps the previous course's picture
			// when this course has none.
			ivCourseThumb.setImageResource(R.drawable.ic_default_site_thumb);
			if (StringUtil.isNotBlank(data.courseImagePath)) {
				// courseImagePath is a local file path, so Picasso needs the file scheme.
				Picasso.with(mContext).load("file://" + data.courseImagePath)
						.placeholder(R.drawable.ic_default_site_thumb)
						.into(ivCourseThumb);
			}
			tvCourseName.setText(data.courseName);
			tvTeacherName.setText(data.teacherName);
			// The line needs both values; otherwise it is cleared so a recycled row drops its old
			// text.
			if (StringUtil.isNotBlank(data.endTime) && StringUtil.isNotBlank(data.remainTime)) {
				tvEndTime.setText(mContext.getString(R.string.course_end_time, data.endTime, data.remainTime));
			} else {
				tvEndTime.setText("");
			}
		}
	}
}
