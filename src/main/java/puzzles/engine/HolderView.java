package puzzles.engine;

import android.widget.ImageView;

/** The views of one gallery cell (item1..item8 of item_grid). */
public class HolderView {
    /**
     * Fixed at construction; the views are filled in afterwards.
     */
    public final int id;
    public ImageView image, shadow, dark, lock;

    public HolderView(int id) {
        this.id = id;
    }
}
