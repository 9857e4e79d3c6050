package app.soldavel.player.components;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.soldavel.player.widgets.ItemTouchHelperExtension;

import com.aldevel.player.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.data.SiteInfoData;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.CircleImageView;

public class SiteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private List<SiteInfoData> mSiteList;
	private SiteAdapterListener mListener;
	private ItemTouchHelperExtension mItemTouchHelperExtension;
	private boolean mSelectMode;
	private ArrayList<Boolean> mSelectedList;
	
	public interface SiteAdapterListener {
		void onItemSelectedListener(int position, String siteId);
		void onDeleteSelectedListener(int position);
	}
	
	public SiteAdapter(Context context){
		mContext = context;
		mSiteList = new ArrayList<SiteInfoData>();
		mSelectedList = new ArrayList<>();
		mLayoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = mLayoutInflater.inflate(R.layout.row_site, parent, false);

		return new ItemBaseViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		final ItemBaseViewHolder viewHolder = (ItemBaseViewHolder)holder;
		viewHolder.bind(mSiteList.get(position));
		// In select mode the reorder handle is hidden, so rows cannot be dragged.
		if(mSelectMode){
			viewHolder.mReorder.setVisibility(View.GONE);
		}else {
			viewHolder.mReorder.setVisibility(View.VISIBLE);
		}

		viewHolder.mLayoutSite.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the row clears the drag flag; returning false lets click and
				// long-click handling go on.
				viewHolder.isDrag = false;
				return false;
			}
		});
		viewHolder.mLayoutSite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null ) {
					// A click that ends a drag from the reorder handle is ignored while isDrag is
					// still set.
					if(!viewHolder.isDrag) {
						// The item is looked up at click time so a row moved by dragging still
						// reports its current site.
						SiteInfoData data = mSiteList.get(holder.getLayoutPosition());
						mListener.onItemSelectedListener(holder.getLayoutPosition(), data.siteID);
					}
				}
			}
		});
		viewHolder.mLayoutSite.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mListener != null) {
					mListener.onDeleteSelectedListener(holder.getLayoutPosition());
				}
				return true;
			}
		});

		viewHolder.mReorder.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					// ACTION_DOWN on the handle starts the drag at once, without waiting for a
					// long press, and marks the holder as dragging.
					mItemTouchHelperExtension.startDrag(holder);
					viewHolder.isDrag = true;
				}else if(event.getActionMasked() == MotionEvent.ACTION_UP){
					viewHolder.isDrag = false;
				}
				// The handle consumes all its touch events, so they never reach the row's click
				// listeners.
				return true;
			}
		});
	}

	@Override
	public int getItemCount() {
		return mSiteList.size();
	}

	public void setOnSelectedListener(SiteAdapterListener listener) {
		mListener = listener;
	}
	

	public void updateList(List<SiteInfoData> list){
		mSiteList.clear();
		mSiteList.addAll(list);
		// mSelectedList is meant to hold one flag per site, in the same order; it is rebuilt to
		// all false whenever the list is replaced.
		mSelectedList.clear();
		for(int i = 0; i < mSiteList.size(); i++){
			mSelectedList.add(false);
		}
		notifyDataSetChanged();
	}

	

	public ArrayList<SiteInfoData> getSiteList() {
		return (ArrayList<SiteInfoData>)mSiteList;
	}
	
	public SiteInfoData getItem(int position){
		return mSiteList.get(position);
	}

	public void setItemTouchHelperExtension(ItemTouchHelperExtension ext) {
		mItemTouchHelperExtension = ext;
	}

	public void addItem(SiteInfoData item) {
		mSiteList.add(item);
		notifyItemInserted(mSiteList.size() - 1);
		// The site goes at the end, so its flag does too.
		mSelectedList.add(false);
	}

	public int addItem(int position, SiteInfoData item) {
		if (position > mSiteList.size()) {
			position = mSiteList.size();
		}
		mSiteList.add(position, item);
		notifyItemInserted(position);
		// the flag goes at the site's position, so the later flags move with their sites
		mSelectedList.add(position, false);
		return position;
	}

	public void removeItem(SiteInfoData item) {
		int position = mSiteList.indexOf(item);
		if(position > -1) {
			mSiteList.remove(position);
			notifyItemRemoved(position);
			// Removing a site resets every selection flag, because the flags would otherwise be
			// misaligned with the shortened list.
			setSelectedAll(false);
		}
	}

	public void removeItem(int position) {
		mSiteList.remove(position);
		mSelectedList.remove(position);
		notifyItemRemoved(position);
		// The flags are rebuilt after removal, so the remove on mSelectedList just above does not
		// affect the result.
		setSelectedAll(false);
	}

	private void setSelectedAll(boolean selected){
		mSelectedList.clear();
		for(int i = 0; i < mSiteList.size(); i++){
			mSelectedList.add(selected);
		}
	}

	public void move(int fromPosition, int toPosition) {
		// The swap is applied to mSiteList only, and the selection flags are not swapped with it.
		Collections.swap(mSiteList, fromPosition, toPosition);
		notifyItemMoved(fromPosition, toPosition);
	}

	public void releaseSelectMode(){
		setSelectedAll(false);
		mSelectMode = false;
		notifyDataSetChanged();
	}

	public void toggleSelectMode(){
		mSelectMode = !mSelectMode;
		notifyDataSetChanged();
	}

	public ArrayList<Boolean> getSelected(){
		return mSelectedList;
	}

	public void setSelectAll(){
		mSelectMode = true;
		// If any site is selected this clears all flags, otherwise it selects all; an empty list
		// stays empty either way.
		if(mSelectedList.contains(true)){
			setSelectedAll(false);
		}else{
			setSelectedAll(true);
		}

		notifyDataSetChanged();
	}

	public void setSelectMode(boolean mode){
		mSelectMode = mode;
	}

	public boolean getSelectMode(){
		return mSelectMode;
	}
	
	private void setSelectItem(int position, ItemBaseViewHolder holder){
		// This inverts the flag at the position; the branch below writes back the value it already
		// holds.
		mSelectedList.set(position, !mSelectedList.get(position));
		if(mSelectedList.get(position)){
			mSelectedList.set(position, true);
		}else{
			mSelectedList.set(position, false);
		}
	}

	public class ItemBaseViewHolder extends RecyclerView.ViewHolder {
		CircleImageView ivSiteImage;
		TextView tvSiteName;
		View mLayoutSite;
		View mLayoutExtension;
		View mReorder;
		boolean isDrag;

		ItemBaseViewHolder(View itemView) {
			super(itemView);
			ivSiteImage = (CircleImageView) itemView.findViewById(R.id.iv_site_thumb);
			tvSiteName = (TextView) itemView.findViewById(R.id.tv_site_name);
			mLayoutSite = itemView.findViewById(R.id.row_site);
			mReorder = itemView.findViewById(R.id.iv_reorder);
		}

		void bind(SiteInfoData data) {
			if(StringUtil.isNotBlank(data.siteImagePath)){
				Drawable placeholder = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_default_site_thumb, null);
				// The path is turned into a file URI for Picasso.
				Picasso.with(mContext).load("file://"+ data.siteImagePath)
						.placeholder(placeholder)
						.into(ivSiteImage);
			} else {
				// a recycled row drops the previous site's image (and any load still running for it)
				Picasso.with(mContext).cancelRequest(ivSiteImage);
				ivSiteImage.setImageResource(R.drawable.ic_default_site_thumb);
			}
			tvSiteName.setText(data.siteName);
		}
	}
	
	private void setGrayScale(ImageView imageView) {
		ColorMatrix matrix = new ColorMatrix();
		// A saturation of 0 turns the image to grey scale.
		matrix.setSaturation(0);

		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		imageView.setColorFilter(filter);
	}
}
