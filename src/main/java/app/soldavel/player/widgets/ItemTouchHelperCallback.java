package app.soldavel.player.widgets;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.soldavel.player.components.CourseAdapter;
import app.soldavel.player.components.LectureAdapter;
import app.soldavel.player.components.SiteAdapter;

/**
 * Drag up and down to reorder the rows of the download box lists. A drag starts from startDrag
 * (the site rows' handle); a long press stays the rows' delete gesture.
 */
public class ItemTouchHelperCallback extends ItemTouchHelperExtension.Callback {

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Swipe flags are 0, so onSwiped is never called.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // false keeps long press free for the rows' delete gesture; drags start only from
        // startDrag.
        return false;
    }

    // Called for each step to the neighbouring row, which the adapters' swap-based move expects.
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Positions are taken before the move; the adapter's move swaps the rows and notifies.
        int fromPosition = from.getAdapterPosition();
        int toPosition = to.getAdapterPosition();
        if (adapter instanceof SiteAdapter) {
            ((SiteAdapter) adapter).move(fromPosition, toPosition);
        } else if (adapter instanceof CourseAdapter) {
            ((CourseAdapter) adapter).move(fromPosition, toPosition);
        } else if (adapter instanceof LectureAdapter) {
            ((LectureAdapter) adapter).move(fromPosition, toPosition);
        } else {
            // Other adapters are not reordered, and the drag does not move the row.
            return false;
        }
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
