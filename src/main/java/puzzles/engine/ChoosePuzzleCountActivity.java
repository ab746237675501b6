/*
 * Turns a tap on a grid size into the files the board reads, then opens the board. Each child of
 * R.id.sizes carries its size n as a string tag. choose runs cut on a single background thread,
 * then posts back to the main thread to start GamePuzzleActivity with the puzzle number, file path
 * and n, and finish. cut scales the picture to the board side, writes a grayscale copy, picks tab
 * signs for every inner edge from a Random seeded by puzzle and size, and fills each piece's
 * outline through a shifted bitmap shader. Pieces are numbered k = row * n + col + 1, the scheme
 * PuzzleView expects.
 */
package puzzles.engine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import best.kids.puzzles.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Offers the grid sizes; a choice cuts the picture into n x n jigsaw pieces in the background,
 * writes them with the gray picture into getExternalFilesDir(null) and opens the board.
 */
public class ChoosePuzzleCountActivity extends UnityAdsActivity {

    // A tab edge along a unit edge (x along it, y outwards): a line to (0.34, 0), then four
    // cubic segments. It is symmetric about x = 0.5, so neighbours trace the same line.
    private static final float[] TAB = {
            0.34f, 0, 0.40f, 0, 0.44f, 0.04f, 0.40f, 0.10f,
            0.34f, 0.20f, 0.42f, 0.30f, 0.50f, 0.30f,
            0.58f, 0.30f, 0.66f, 0.20f, 0.60f, 0.10f,
            0.56f, 0.04f, 0.60f, 0, 0.66f, 0
    };

    /**
     * 0 means the picture comes from puzzleFilePath; any other value selects the bundled asset
     * sd/pictures/<number>.png.
     */
    private int puzzleNumber;
    private String puzzleFilePath;
    /**
     * Having one thread means cuts run one at a time, in tap order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts to the main looper, so startActivity and finish run on the UI thread after the cut.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_puzzle_count);
        puzzleNumber = getIntent().getIntExtra("puzzleNumber", 1);
        puzzleFilePath = getIntent().getStringExtra("puzzleFilePath");
        ViewGroup sizes = (ViewGroup) findViewById(R.id.sizes);
        for (int i = 0; i < sizes.getChildCount(); i++) {
            sizes.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag must be a decimal string such as "4"; parseInt throws on anything
                    // else.
                    choose(Integer.parseInt((String) v.getTag()));
                }
            });
        }
    }

    private void choose(final int cardsNumber) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    cut(cardsNumber);
                } catch (IOException e) {
                    // The board opens even when writing failed, reading whatever piece files are
                    // on disk.
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(ChoosePuzzleCountActivity.this, GamePuzzleActivity.class);
                        intent.putExtra("puzzleNumber", puzzleNumber);
                        intent.putExtra("puzzleFilePath", puzzleFilePath);
                        intent.putExtra("cardsNumber", cardsNumber);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });
    }

    private void cut(int n) throws IOException {
        // Chooses the source picture as described for puzzleNumber.
        Bitmap source = puzzleNumber == 0 ? BitmapFactory.decodeFile(puzzleFilePath)
                : PuzzleActivity.getBitmapFromAsset(this, "sd/pictures/" + puzzleNumber + ".png");
        // the board's side, as PuzzleActivity and PuzzleView size it
        int side = (int) (getResources().getDisplayMetrics().heightPixels - 2 * getResources().getDimension(R.dimen.border_offset));
        // Scaled to a square of side x side, ignoring the source's aspect ratio.
        Bitmap picture = Bitmap.createScaledBitmap(source, side, side, true);
        String dir = getExternalFilesDir(null).toString();

        Bitmap gray = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 maps every colour to its gray level.
        matrix.setSaturation(0);
        Paint grayPaint = new Paint();
        grayPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(gray).drawBitmap(picture, 0, 0, grayPaint);
        write(gray, dir + "/gray.png");

        // +1 when the piece at (row, col) has a tab out at its bottom (h) or right (v) edge
        Random random = new Random(puzzleNumber * 100 + n);
        // h[row][col] is the bottom edge of (row, col) and also the top edge of (row + 1, col).
        // The lower piece uses the negated sign, so a tab out of one is a hole in the other; v
        // works the same way for right and left.
        int[][] h = new int[n][n], v = new int[n][n];
        for (int row = 0; row < n; row++) {
            for (int col = 0; col < n; col++) {
                // Drawn from the seed puzzleNumber * 100 + n, for example 304 for puzzle 3 cut 4 x
                // 4. The same pair therefore gets the same shapes on every cut.
                h[row][col] = random.nextBoolean() ? 1 : -1;
                v[row][col] = random.nextBoolean() ? 1 : -1;
            }
        }
        // Example: side 1000 and n 4 give c 250, rod 90 and size 430, which is c + 2 rod. The rod
        // margin holds a tab's bulge, which reaches 0.30 c = 75 px past the edge.
        float c = side / (float) n, rod = 0.36f * c;
        int size = (int) (1.72f * c);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLAMP repeats the border pixels wherever the path reaches beyond the picture.
        paint.setShader(new BitmapShader(picture, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.STROKE);
        line.setColor(0x66000000);
        for (int row = 0; row < n; row++) {
            for (int col = 0; col < n; col++) {
                Path path = new Path();
                path.moveTo(rod, rod);
                // Traces the outline clockwise: top, right, bottom, left. Edges on the board's
                // border get 0 and stay flat, and the top and left edges take the negated sign of
                // the neighbour they share.
                edge(path, rod, rod, c, 0, row == 0 ? 0 : -h[row - 1][col]);
                edge(path, rod + c, rod, 0, c, col == n - 1 ? 0 : v[row][col]);
                edge(path, rod + c, rod + c, -c, 0, row == n - 1 ? 0 : h[row][col]);
                edge(path, rod, rod + c, 0, -c, col == 0 ? 0 : -v[row][col - 1]);
                path.close();
                Matrix shift = new Matrix();
                // Moves the picture point (col * c, row * c) to (rod, rod) in the piece. For
                // example, col 1 with c 250 and rod 90 shifts x by -160.
                shift.setTranslate(rod - col * c, rod - row * c);
                paint.getShader().setLocalMatrix(shift);
                Bitmap piece = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(piece);
                canvas.drawPath(path, paint);
                // A translucent black stroke outlines the filled shape.
                canvas.drawPath(path, line);
                // These names match what PuzzleView.loadImages reads. The fixed prefix means each
                // cut overwrites the previous one.
                write(piece, dir + "/puzzle_1_" + (row * n + col + 1) + ".png");
                // Recycling each piece after it is written keeps only one piece bitmap alive at a
                // time.
                piece.recycle();
            }
        }
    }

    /** Adds the edge from (x, y) along (dx, dy); tab 1 bulges out of the piece, -1 in, 0 none. */
    private static void edge(Path path, float x, float y, float dx, float dy, int tab) {
        // outward normal of a clockwise outline, scaled to the edge
        float nx = dy * tab, ny = -dx * tab;
        // With tab 0 only the final straight line is added.
        if (tab != 0) {
            // TAB[0] is where the straight run ends along the edge. From index 2, each group of
            // six values is one cubic, four in all.
            path.lineTo(x + TAB[0] * dx, y + TAB[0] * dy);
            for (int i = 2; i < TAB.length; i += 6) {
                // Each point is start + along * (dx, dy) + out * (nx, ny). For a top edge with tab
                // 1, (nx, ny) = (0, -c), so the peak sits at (x + 0.5 c, y - 0.30 c), above the
                // piece.
                path.cubicTo(x + TAB[i] * dx + TAB[i + 1] * nx, y + TAB[i] * dy + TAB[i + 1] * ny,
                        x + TAB[i + 2] * dx + TAB[i + 3] * nx, y + TAB[i + 2] * dy + TAB[i + 3] * ny,
                        x + TAB[i + 4] * dx + TAB[i + 5] * nx, y + TAB[i + 4] * dy + TAB[i + 5] * ny);
            }
        }
        // Ends exactly at the edge's end, so the next edge starts where this one stops.
        path.lineTo(x + dx, y + dy);
    }

    /**
     * Writes a lossless PNG; the quality value 100 has no effect for PNG.
     */
    private static void write(Bitmap bitmap, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
