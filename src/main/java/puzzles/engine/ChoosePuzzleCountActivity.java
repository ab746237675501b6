package puzzles.engine;

/** The size choice. Plain first form. */
public class ChoosePuzzleCountActivity extends UnityAdsActivity {
}
