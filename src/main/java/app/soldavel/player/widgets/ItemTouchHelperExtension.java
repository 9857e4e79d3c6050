package app.soldavel.player.widgets;

import androidx.recyclerview.widget.ItemTouchHelper;

/**
 * androidx's ItemTouchHelper with the names the screens use. Rows are only dragged, never swiped open.
 */
public class ItemTouchHelperExtension extends ItemTouchHelper {

    /**
     * Empty subclass so callbacks are typed for this helper; it adds nothing.
     */
    public abstract static class Callback extends ItemTouchHelper.Callback {
    }

    public ItemTouchHelperExtension(Callback callback) {
        super(callback);
    }

    // Nothing to close: the callback allows no swipe, so no row is ever left swiped open.
    public void closeOpened() {
    }
}
