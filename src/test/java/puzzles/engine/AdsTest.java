/*
 * Robolectric tests of the ad and purchase rules: the free first use of each hint, and the ad that
 * unlocks further uses; the interstitial shown on return from a board once the trial has ended;
 * the remove-ads purchase; and the ad that unlocks a locked picture. Shown ads are read back from
 * log entries under the UnityAds tag. The trial is ended by rewriting the first-start time in the
 * marketing preferences.
 */
package puzzles.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import best.kids.puzzles.R;
import puzzles.engine.utils.Settings;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends Screens {

    /**
     * setOwnedForTest is called on the class, not an instance, so ownership of the item is reset
     * after each test and cannot carry into the next one.
     */
    @After
    public void sellNothing() {
        BillingClient.setOwnedForTest(GalleryActivity.REMOVE_ADS_PUCHASE_ID, false);
    }

    /** Moves the recorded first start back past the trial, so that ads show. */
    private static void endTrial(Context context) {
        // Sets the first start two days back, 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms. commit()
        // writes synchronously, so the next read already sees it.
        context.getSharedPreferences("marketing", Context.MODE_PRIVATE).edit()
                .putLong("first_start", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L).commit();
    }

    private static String shownAds() {
        // Ends each logged message with a semicolon, so one hint ad gives "show hint;" and no ads
        // give the empty string.
        StringBuilder shown = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityAds")) {
            shown.append(item.msg).append(';');
        }
        return shown.toString();
    }

    private static int placedPieces(PuzzleView view) {
        int count = 0;
        // Counts the true entries of the view's placed array, one entry per piece.
        for (boolean placed : view.placed) {
            count += placed ? 1 : 0;
        }
        return count;
    }

    private static void watchTheAd() {
        // Confirms the latest dialog, then moves main-looper time two seconds ahead so that work
        // posted after the ad can run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void thePictureHintIsFreeOnceThenAnAdTogglesIt() throws Exception {
        GamePuzzleActivity game = openBoard(startGallery(), 3).get();
        View hint = game.findViewById(R.id.btnHint);
        // The first press turns the gray picture on and the second turns it off. The third no
        // longer toggles it but asks for an ad, and only after watching does the picture come
        // back.
        hint.performClick();
        assertTrue(game.puzzleView.isGrayImageEnabled());
        hint.performClick();
        assertFalse(game.puzzleView.isGrayImageEnabled());
        hint.performClick();
        assertFalse(game.puzzleView.isGrayImageEnabled());
        watchTheAd();
        assertEquals("show hint;", shownAds());
        assertTrue(game.puzzleView.isGrayImageEnabled());
    }

    @Test
    public void thePieceHintIsFreeOnceThenAnAdPlacesAPiece() throws Exception {
        GamePuzzleActivity game = openBoard(startGallery(), 3).get();
        // The first piece hint places one piece for free. The second places nothing until the ad
        // has been watched.
        game.findViewById(R.id.btnHintPiece).performClick();
        assertEquals(1, placedPieces(game.puzzleView));
        game.findViewById(R.id.btnHintPiece).performClick();
        assertEquals(1, placedPieces(game.puzzleView));
        watchTheAd();
        assertEquals("show hint_piece;", shownAds());
        assertEquals(2, placedPieces(game.puzzleView));
    }

    @Test
    public void backFromTheBoardShowsAnInterstitialOnlyAfterTheTrial() throws Exception {
        // One gallery controller serves both trips, so the second return happens after endTrial
        // has moved the first start back.
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class).setup();
        for (int trip = 0; trip < 2; trip++) {
            ActivityController<GamePuzzleActivity> board = openBoard(gallery.get(), 2);
            // Stops the gallery while the board covers it, so the restart and resume below replay
            // a real return.
            gallery.pause().stop();
            board.get().findViewById(R.id.btnBack).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(board.get().isFinishing());
            board.pause().stop().destroy();
            gallery.restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
            // The first trip is still inside the trial and logs nothing. endTrial then runs at the
            // end of that trip, so the second trip logs exactly one video ad.
            assertEquals(trip == 0 ? "" : "show video;", shownAds());
            endTrial(gallery.get());
        }
    }

    @Test
    public void removeAdsBuysNothingUnlessTheStoreOwnsIt() throws Exception {
        // The trial ends before the gallery starts, so in this test only ownership of the item can
        // keep ads away.
        endTrial(RuntimeEnvironment.getApplication());
        GalleryActivity gallery = startGallery();
        View removeAds = gallery.findViewById(R.id.btnRemoveAds);
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        removeAds.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without ownership the click only starts the purchase flow, which the billing client
        // logs, and the button stays visible.
        assertEquals("purchase flow remove_ads", ShadowLog.getLogsForTag("BillingClient").get(0).msg);
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        assertFalse(UnityAdsActivity.isItemPurchased(gallery, GalleryActivity.REMOVE_ADS_PUCHASE_ID));

        // Once the store reports the item as owned, the next click hides the button. After that,
        // neither a direct interstitial nor three hint presses log an ad, and the third press
        // toggles the gray picture back on freely.
        BillingClient.setOwnedForTest(GalleryActivity.REMOVE_ADS_PUCHASE_ID, true);
        removeAds.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, removeAds.getVisibility());
        gallery.displayInterstitialAd("video");
        GamePuzzleActivity game = openBoard(gallery, 3).get();
        assertEquals(View.GONE, game.findViewById(R.id.btnRemoveAds).getVisibility());
        for (int i = 0; i < 3; i++) {
            game.findViewById(R.id.btnHint).performClick();
        }
        assertTrue(game.puzzleView.isGrayImageEnabled());
        assertEquals("", shownAds());
    }

    @Test
    public void aCompletedUnlockAdUnlocksTheStoredCodeAndStartsThePuzzle() throws Exception {
        GalleryActivity gallery = startGallery();
        // The code of the pack to unlock is stored before the locked cell is clicked.
        Settings.setString(gallery, "CURRENT_UNLOCK_PUZZLE_CODE", "pack_2");
        cell(waitForPage(gallery), 5).performClick();
        // Clears what the click started, so waitForStart below sees only what finishing the unlock
        // ad starts.
        shadowOf(gallery).clearNextStartedActivities();
        // Finishing the unlock ad stores unlocked_pack_2 and opens the size choice for the clicked
        // picture; cell 5 gives puzzle 6.
        gallery.showAd(GalleryActivity.UNLOCK_PUZZLES);
        Intent next = waitForStart(gallery);
        assertTrue(Settings.getBoolean(gallery, "unlocked_pack_2", false));
        assertEquals(ChoosePuzzleCountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(6, next.getIntExtra("puzzleNumber", -1));
    }
}
