/*
 * Base class for the screen tests. Robolectric runs the main looper only when asked, so waitFor
 * alternates idling it with short sleeps until a condition holds, giving background threads time
 * to post their results. The other helpers build on it: waitForPage waits until no gallery cell
 * shows the loading placeholder, openBoard walks gallery, size chooser and board in turn, and
 * waitForStart waits for a started intent. After each test the image loader singleton is destroyed
 * so its state does not carry over.
 */
package puzzles.engine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import best.kids.puzzles.R;

/** What the screen tests share: waiting for the app's threads and finding the gallery's cells. */
public abstract class Screens {

    /**
     * Ids of the eight cells on one gallery page; the index into this array is the i argument of
     * cell.
     */
    private static final int[] CELLS = {R.id.item1, R.id.item2, R.id.item3, R.id.item4,
            R.id.item5, R.id.item6, R.id.item7, R.id.item8};

    @After
    public void releaseImageLoader() {
        ImageLoader.getInstance().destroy();
    }

    public interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    public static void waitFor(Condition condition) throws InterruptedException {
        // Gives up after at most 500 rounds of 10 ms sleeps, about five seconds plus idle time.
        for (int i = 0; i < 500 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle and check, so a condition met during the final sleep still passes.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.holds()) {
            throw new AssertionError("timed out");
        }
    }

    public static GalleryActivity startGallery() {
        return Robolectric.buildActivity(GalleryActivity.class).setup().get();
    }

    /** From the gallery: picture 2 (second cell of page 1), n pieces a side, and the loaded board. */
    public static ActivityController<GamePuzzleActivity> openBoard(GalleryActivity gallery, int n) throws InterruptedException {
        // Cell 1 of the page on screen is picture 2. Its click starts the size chooser, which is
        // then built from that intent.
        cell(waitForPage(gallery), 1).performClick();
        ChoosePuzzleCountActivity chooser = Robolectric.buildActivity(ChoosePuzzleCountActivity.class,
                shadowOf(gallery).getNextStartedActivity()).setup().get();
        // Size buttons are found by tag, the piece count as text, so n = 3 matches "3".
        chooser.findViewById(R.id.sizes).findViewWithTag(String.valueOf(n)).performClick();
        Intent board = waitForStart(chooser);
        // The chooser finishes itself after starting the board.
        assertTrue(chooser.isFinishing());
        ActivityController<GamePuzzleActivity> controller = Robolectric.buildActivity(GamePuzzleActivity.class, board).setup();
        final PuzzleView view = controller.get().puzzleView;
        // Waits until the PuzzleView reports loaded, so callers get a board they can drag on.
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return view.loaded;
            }
        });
        return controller;
    }

    /** The next activity that the given one starts, once it has started one. */
    public static Intent waitForStart(final Activity activity) throws InterruptedException {
        // A one-element array lets the anonymous Condition keep the intent. It is checked first
        // because getNextStartedActivity consumes the intent it returns.
        final Intent[] next = new Intent[1];
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivity()) != null;
            }
        });
        return next[0];
    }

    /** Lets a smooth page change of the gallery's pager run to its end. */
    public static void settle(ViewPager pager) {
        // 100 steps of 20 ms advance two seconds of looper time, and computeScroll moves the
        // scroller at each step because no frames are drawn.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            pager.computeScroll();
        }
    }

    /** The gallery page on screen, once the thumbnails of the pager have loaded. */
    public static ViewGroup waitForPage(Activity gallery) throws InterruptedException {
        final ViewPager pager = gallery.findViewById(R.id.proc_image_gallery);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // Returns false while any cell on any loaded page still shows ic_load, the loading
                // placeholder.
                for (int i = 0; i < pager.getChildCount(); i++) {
                    ViewGroup page = (ViewGroup) pager.getChildAt(i);
                    for (int cell = 0; cell < CELLS.length; cell++) {
                        Drawable image = cell(page, cell).getDrawable();
                        if (image != null && shadowOf(image).getCreatedFromResId() == R.drawable.ic_load) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page on screen is the one whose left edge equals the pager's scroll offset.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (ViewGroup) pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page on screen");
    }

    public static ImageView cell(ViewGroup page, int i) {
        // Each cell id names a layout that holds an image view with id image.
        return page.findViewById(CELLS[i]).findViewById(R.id.image);
    }
}
