/*
 * Shows the board and lets pieces be dragged into place. loadImages reads the cut pieces and any
 * saved board from a worker thread. setPositions then supplies scatter positions, unless a saved
 * board already set them, and setLoaded(true) turns on drawing and touch. A drag takes the topmost
 * loose piece under the finger and raises it to the end of order. On release the piece snaps home
 * when close enough, and checkReady fires once every piece is placed. unloadImages(true) stores
 * the board in Settings under board_<puzzle>_<n>, and clearParams overwrites that key with null.
 */
package puzzles.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import best.kids.puzzles.R;
import puzzles.engine.utils.Settings;

/**
 * The board: a square of side W = height - 2 * border_offset, centred, with n x n cells. Piece
 * k = row * n + col + 1 is an image of side 1.72 c (c = W / n) whose top-left lies, when solved,
 * at (boardLeft + col * c - rod, boardTop + row * c - rod), rod = 0.36 c. Positions of loose
 * pieces are kept as fractions of the view's width and height, as setPositions gets them.
 */
public class PuzzleView extends View {

    public interface OnPuzzleReady {
        void puzzleReady();
    }

    /**
     * With a 250 px cell, a piece snaps within 75 px of its home.
     */
    private static final float SNAP = 0.3f; // of a cell

    private OnPuzzleReady onPuzzleReady;
    private Bitmap bgGrayImage, bgFinishedImage;
    private boolean grayImageEnabled = false;
    /**
     * Gates drawing the pieces, touch handling, hints and saving the board.
     */
    boolean loaded = false;
    /**
     * Becomes true once a saved board or the first setPositions call has filled xs and ys.
     */
    private boolean positioned = false;
    private int puzzleNumber, cardsNumber;
    private Bitmap[] images;
    /**
     * Each piece's top-left, as fractions of the view's width and height.
     */
    float[] xs, ys;
    boolean[] placed;
    // drawing order of the pieces, the last on top
    List<Integer> order = new ArrayList<>();
    /**
     * Index of the piece under the finger, or -1 when none.
     */
    private int dragged = -1;
    /**
     * The previous touch point, used to turn each move event into a delta.
     */
    private float lastX, lastY;
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Paint boardPaint = new Paint();

    public PuzzleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        boardPaint.setColor(Color.WHITE);
    }

    public void setOnPuzzleReady(OnPuzzleReady onPuzzleReady) {
        this.onPuzzleReady = onPuzzleReady;
    }

    public void setBgGrayImage(Bitmap bitmap) {
        bgGrayImage = bitmap;
        invalidate();
    }

    public void setBgFinishedImage(Bitmap bitmap) {
        bgFinishedImage = bitmap;
        invalidate();
    }

    public void toggleBgGrayImageEnabled() {
        grayImageEnabled = !grayImageEnabled;
        invalidate();
    }

    public boolean isGrayImageEnabled() {
        return grayImageEnabled;
    }

    /**
     * For example, puzzle 3 cut 4 x 4 is keyed "board_3_4", so each size keeps its own board.
     */
    private static String key(int puzzleNumber, int cardsNumber) {
        return "board_" + puzzleNumber + "_" + cardsNumber;
    }

    /** Runs off the main thread: reads the cut pieces and the stored board, if any. */
    public void loadImages(Context context, int puzzleNumber, int variantNumber, String templateOffsets, String puzzleFilePath, int cardsNumber) {
        // n x n pieces, for example 16 for a 4 x 4 cut.
        int count = cardsNumber * cardsNumber;
        Bitmap[] images = new Bitmap[count];
        for (int k = 0; k < count; k++) {
            // Reads the files that ChoosePuzzleCountActivity.cut wrote under the same names.
            images[k] = BitmapFactory.decodeFile(context.getExternalFilesDir(null).toString() + "/puzzle_1_" + (k + 1) + ".png");
        }
        xs = new float[count];
        ys = new float[count];
        placed = new boolean[count];
        order.clear();
        // The size is part of the key, so a saved board always has count entries for this n.
        String board = Settings.getString(context, key(puzzleNumber, cardsNumber), null);
        positioned = board != null;
        for (int k = 0; k < count; k++) {
            if (board != null) {
                // one "placed x y" triple per piece
                String[] p = board.split(";")[k].split(" ");
                placed[k] = p[0].equals("1");
                xs[k] = Float.parseFloat(p[1]);
                ys[k] = Float.parseFloat(p[2]);
            }
            // The draw order starts at 0..count-1 every time; it is not saved with the board.
            order.add(k);
        }
        this.puzzleNumber = puzzleNumber;
        this.cardsNumber = cardsNumber;
        this.images = images;
    }

    /**
     * Top-left of each piece, as fractions of the view's size. A stored board wins, and only the
     * first call after a load counts: PuzzleActivity repeats it at each fly-out end and resume.
     */
    public void setPositions(List<PointF> points) {
        if (positioned) {
            return;
        }
        positioned = true;
        // points needs at least count entries, one per piece, in index order.
        for (int k = 0; k < placed.length; k++) {
            xs[k] = points.get(k).x;
            ys[k] = points.get(k).y;
        }
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
        invalidate();
    }

    public void unloadImages(boolean save) {
        // Saves only when loaded, so a view without a board never writes one. Each piece becomes
        // "placed x y;", for example "1 0.32 0.18;".
        if (save && loaded) {
            StringBuilder board = new StringBuilder();
            for (int k = 0; k < placed.length; k++) {
                board.append(placed[k] ? "1 " : "0 ").append(xs[k]).append(' ').append(ys[k]).append(';');
            }
            Settings.setString(getContext(), key(puzzleNumber, cardsNumber), board.toString());
        }
        loaded = false;
        // Drops any drag in progress so a late move event cannot touch freed data.
        dragged = -1;
        if (images != null) {
            for (Bitmap image : images) {
                // Recycles every piece bitmap and releases the array; a new loadImages call is
                // needed before drawing again.
                image.recycle();
            }
            images = null;
        }
    }

    public void clearParams() {
        clearAllParams(getContext(), puzzleNumber, cardsNumber);
    }

    public static void clearAllParams(Context context, int puzzleNumber, int cardsNumber) {
        // Writes null under the same key that loadImages reads.
        Settings.setString(context, key(puzzleNumber, cardsNumber), null);
    }

    /**
     * Places the lowest-numbered loose piece and reports the puzzle ready if it was the last one.
     */
    public void hintPuzzlePiece() {
        if (!loaded) {
            return;
        }
        for (int k = 0; k < placed.length; k++) {
            if (!placed[k]) {
                place(k);
                invalidate();
                checkReady();
                break;
            }
        }
    }

    /**
     * Returns only the board square, shifted to the bitmap's origin, drawn the same way as on
     * screen.
     */
    public Bitmap saveDraw() {
        RectF board = board();
        Bitmap bitmap = Bitmap.createBitmap((int) board.width(), (int) board.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-board.left, -board.top);
        drawBoard(canvas);
        return bitmap;
    }

    private RectF board() {
        float offset = getResources().getDimension(R.dimen.border_offset);
        // Example: height 1080 and offset 40 give side 1000; a width of 1920 then gives left 460.
        float side = getHeight() - 2 * offset;
        float left = (getWidth() - side) / 2;
        return new RectF(left, offset, left + side, offset + side);
    }

    private float cell() {
        return board().width() / cardsNumber;
    }

    private RectF pieceRect(int k) {
        // Converts the fractions back to pixels; the side 1.72 c matches the cut piece size.
        float x = xs[k] * getWidth(), y = ys[k] * getHeight(), side = 1.72f * cell();
        return new RectF(x, y, x + side, y + side);
    }

    /** The solved top-left of piece k's image, in pixels. */
    PointF home(int k) {
        RectF board = board();
        float c = cell();
        // k % n is the column and k / n the row. For example, k 5 with n 4, c 250 and board (460,
        // 40) gives (460 + 250 - 90, 40 + 250 - 90) = (620, 200).
        return new PointF(board.left + (k % cardsNumber) * c - 0.36f * c, board.top + (k / cardsNumber) * c - 0.36f * c);
    }

    private void place(int k) {
        PointF home = home(k);
        // Stored as fractions, the same form setPositions uses.
        xs[k] = home.x / getWidth();
        ys[k] = home.y / getHeight();
        placed[k] = true;
    }

    /** Called after a piece went in, so the last one in reports the puzzle ready once. */
    private void checkReady() {
        for (boolean p : placed) {
            if (!p) {
                return;
            }
        }
        // onPuzzleReady must be set before any piece can go in.
        onPuzzleReady.puzzleReady();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBoard(canvas);
    }

    private void drawBoard(Canvas canvas) {
        RectF board = board();
        canvas.drawRect(board, boardPaint);
        // Once the finished image is set, it covers the board and no pieces are drawn.
        if (bgFinishedImage != null) {
            canvas.drawBitmap(bgFinishedImage, null, board, paint);
            return;
        }
        if (grayImageEnabled && bgGrayImage != null) {
            canvas.drawBitmap(bgGrayImage, null, board, paint);
        }
        if (!loaded) {
            return;
        }
        for (int pass = 0; pass < 2; pass++) {
            // placed pieces first, the loose ones on top
            for (int k : order) {
                // Pass 0 draws the placed pieces and pass 1 the loose ones, each in order.
                if (placed[k] == (pass == 0)) {
                    canvas.drawBitmap(images[k], null, pieceRect(k), paint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!loaded) {
            // Returns false before loading so the touch is not consumed.
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragged = -1;
                // Scans from the end of order, the top, so the topmost of overlapping pieces is
                // taken. Placed pieces cannot be picked up.
                for (int i = order.size() - 1; i >= 0; i--) {
                    int k = order.get(i);
                    if (!placed[k] && pieceRect(k).contains(x, y)) {
                        dragged = k;
                        order.remove(i);
                        // Moving the piece to the end of order draws it on top of the others.
                        order.add(k);
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged >= 0) {
                    int k = dragged;
                    // Moves by the change since the previous event. lastX is also set on
                    // ACTION_DOWN, so the first move is measured from the touch-down point.
                    xs[k] += (x - lastX) / getWidth();
                    ys[k] += (y - lastY) / getHeight();
                    // On UP or CANCEL the piece is released and tested against its home.
                    if (event.getAction() != MotionEvent.ACTION_MOVE) {
                        dragged = -1;
                        PointF home = home(k);
                        // Example: with c 250, a piece off by (40, 50) is 64 px away, under 75, so
                        // it snaps.
                        if (Math.hypot(xs[k] * getWidth() - home.x, ys[k] * getHeight() - home.y) < SNAP * cell()) {
                            place(k);
                            checkReady();
                        }
                    }
                    invalidate();
                }
                break;
        }
        // Updated on every event, including those where nothing is dragged.
        lastX = x;
        lastY = y;
        return true;
    }
}
