package puzzles.engine;

/** The board as the size choice and the restart open it. */
public class GamePuzzleActivity extends PuzzleActivity {

    /**
     * Only the flag changes here; it has to be set before super.onBackPressed runs.
     */
    @Override
    public void onBackPressed() {
        // A solved puzzle closes without the exit dialog, and its stored board is dropped.
        if (ready) {
            isNeedDialogOnBackPressed = false;
        }
        super.onBackPressed();
    }
}
