package puzzles.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/** The board. Plain first form: it holds no pieces yet. */
public class PuzzleView extends View {

    public interface OnPuzzleReady {
        void puzzleReady();
    }

    private boolean grayImageEnabled;

    public PuzzleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPuzzleReady(OnPuzzleReady onPuzzleReady) {
    }

    public void setBgGrayImage(Bitmap bitmap) {
    }

    public void setBgFinishedImage(Bitmap bitmap) {
    }

    public void loadImages(Context context, int puzzleNumber, int variantNumber, String templateOffsets,
                           String puzzleFilePath, int cardsNumber) {
    }

    public void setPositions(List<PointF> points) {
    }

    public void setLoaded(boolean loaded) {
    }

    public void toggleBgGrayImageEnabled() {
        grayImageEnabled = !grayImageEnabled;
    }

    public boolean isGrayImageEnabled() {
        return grayImageEnabled;
    }

    public void hintPuzzlePiece() {
    }

    public Bitmap saveDraw() {
        return null;
    }

    public void unloadImages(boolean save) {
    }

    public void clearParams() {
    }

    public static void clearAllParams(Context context, int puzzleNumber, int cardsNumber) {
    }
}
