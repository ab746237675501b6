package puzzles.engine;

/** The board screen that the size choice and the restart start. */
public class GamePuzzleActivity extends PuzzleActivity {
}
