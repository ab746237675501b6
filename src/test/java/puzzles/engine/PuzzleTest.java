/*
 * Robolectric tests of the board: cutting a picture into piece files, dragging pieces with
 * synthetic touch events until solved, snapping only near a piece's place, restarting and
 * restoring the stored board, and saving or sharing the finished picture. drag reads the view's
 * piece arrays directly to work out where to press and where to drop. solved builds a 2 by 2 board
 * with all four pieces placed, for the save and share tests.
 */
package puzzles.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;


import best.kids.puzzles.R;


import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import puzzles.engine.utils.Settings;
import puzzles.engine.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTest extends Screens {

    /** Drags the topmost loose piece by its middle to its place plus (dx, dy); returns its index. */
    private static int drag(PuzzleView view, float dx, float dy) {
        // Walks the stacking order and keeps the last unplaced index found. k stays -1 if every
        // piece is placed.
        int k = -1;
        for (int i : view.order) {
            k = view.placed[i] ? k : i;
        }
        // half is 0.86 times the view height less twice border_offset, divided by the pieces per
        // side (the square root of the piece count). For 9 pieces on a 1000-pixel-high view with
        // zero offset: 0.86 * 1000 / 3 ≈ 286.7.
        float half = 0.86f * (view.getHeight() - 2 * view.getResources().getDimension(R.dimen.border_offset)) / (float) Math.sqrt(view.placed.length);
        // xs and ys hold fractions of the view size, so they are scaled to pixels and shifted by
        // half to press inside the piece.
        float x = view.xs[k] * view.getWidth() + half, y = view.ys[k] * view.getHeight() + half;
        PointF home = view.home(k);
        // The drop point is the piece's home corner, shifted by the same half plus (dx, dy). The
        // tests show that (3, -3) lands a piece and a 100-pixel shift leaves it loose.
        float toX = home.x + half + dx, toY = home.y + half + dy;
        long t = SystemClock.uptimeMillis();
        // A down, a move to the midpoint and an up, all with one timestamp, form a single drag
        // gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, toY, 0));
        return k;
    }

    private static GamePuzzleActivity solved() throws Exception {
        GamePuzzleActivity game = openBoard(startGallery(), 2).get();
        // Each drag places the loose piece picked by drag, so four drags fill the 2 by 2 board.
        for (int i = 0; i < 4; i++) {
            drag(game.puzzleView, 3, -3);
        }
        return game;
    }

    @Test
    public void choosingASizeCutsThePiecesAndOpensTheBoard() throws Exception {
        // The board intent carries picture 2 from the second cell and 3 pieces a side. Choosing
        // the size writes nine piece files (3 * 3) and a gray copy into the external files dir.
        Intent intent = openBoard(startGallery(), 3).get().getIntent();
        assertEquals(GamePuzzleActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("puzzleNumber", -1));
        assertEquals(3, intent.getIntExtra("cardsNumber", -1));
        assertTrue(intent.hasExtra("puzzleFilePath"));
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        for (int k = 1; k <= 9; k++) {
            assertTrue(new File(dir, "puzzle_1_" + k + ".png").exists());
        }
        assertTrue(new File(dir, "gray.png").exists());
    }

    @Test
    public void draggingEveryPieceHomeSolvesThePuzzle() throws Exception {
        GamePuzzleActivity game = solved();
        // Once every piece is placed, ready is set and the save, share and congratulation views
        // show.
        assertTrue(game.ready);
        assertEquals(View.VISIBLE, game.findViewById(R.id.btnSave).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.btnShare).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.ivCongratulations).getVisibility());
        // a solved puzzle closes without the exit dialog
        game.findViewById(R.id.btnBack).performClick();
        assertTrue(game.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aPieceDroppedFarFromItsPlaceStaysLoose() throws Exception {
        PuzzleView view = openBoard(startGallery(), 3).get().puzzleView;
        // A 100-pixel miss leaves the piece loose, while a (3, -3) drop of the next chosen piece
        // snaps it into place.
        int k = drag(view, 100, 0);
        assertFalse(view.placed[k]);
        int j = drag(view, 3, -3);
        assertTrue(view.placed[j]);
    }

    @Test
    public void restartDropsTheStoredBoardAndOpensItAfresh() throws Exception {
        ActivityController<GamePuzzleActivity> controller = openBoard(startGallery(), 3);
        // Pausing stores the board under board_ followed by picture and size, here board_2_3.
        controller.pause().resume();
        assertNotNull(Settings.getString(controller.get(), "board_2_3", null));
        // Confirming the mix dialog removes that key and starts a fresh board of the same size.
        controller.get().findViewById(R.id.btnMix).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        assertNull(Settings.getString(controller.get(), "board_2_3", null));
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(GamePuzzleActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("cardsNumber", -1));
    }

    @Test
    public void leavingAndComingBackRestoresTheBoard() throws Exception {
        ActivityController<GamePuzzleActivity> controller = openBoard(startGallery(), 3);
        PuzzleView view = controller.get().puzzleView;
        // One placed piece and one loose piece are recorded for comparison; leaving through the
        // exit dialog keeps the stored board.
        int k = drag(view, 3, -3);
        int j = drag(view, 100, 0);
        float x = view.xs[j];
        controller.get().onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();

        // Reopening the same picture and size restores the placed flag and the loose piece's x,
        // within a float tolerance of 1e-6.
        view = openBoard(startGallery(), 3).get().puzzleView;
        assertTrue(view.placed[k]);
        assertEquals(x, view.xs[j], 1e-6);
    }

    @Test
    public void saveWritesAJpegAndAMediaStoreRow() throws Exception {
        GamePuzzleActivity game = solved();
        // Permissions are granted first, so the save goes ahead without a request.
        shadowOf(game.getApplication()).grantPermissions(PuzzleActivity.permissions());
        game.findViewById(R.id.btnSave).performClick();
        // Polls until the Saved toast appears before reading the folder.
        waitFor(new Condition() {
            public boolean holds() {
                return "Saved".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        File[] files = new File(Utils.getFolderPath(game, game.getString(R.string.photoFolder))).listFiles();
        assertEquals(1, files.length);
        FileInputStream in = new FileInputStream(files[0]);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file was written as a JPEG.
        assertEquals(0xFF, in.read());
        assertEquals(0xD8, in.read());
        in.close();
        // The first insert targets the external images table of MediaStore.
        Uri uri = shadowOf(game.getContentResolver()).getInsertStatements().get(0).getUri();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, uri);
    }

    @Test
    public void shareSendsTheSavedImage() throws Exception {
        final GamePuzzleActivity game = solved();
        shadowOf(game.getApplication()).grantPermissions(PuzzleActivity.permissions());
        game.findViewById(R.id.btnShare).performClick();
        // At the default SDK level, the shared stream is a content URI under the MediaStore images
        // table.
        Intent sent = waitForStart(game);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    @Test
    public void shareBeforeAndroidQSendsTheWrittenFile() throws Exception {
        final GamePuzzleActivity game = solved();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to Android P so the code takes its pre-Q branch, and finally restores
        // the real value for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            shadowOf(game.getApplication()).grantPermissions(PuzzleActivity.permissions());
            game.findViewById(R.id.btnShare).performClick();
            Intent sent = waitForStart(game);
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
