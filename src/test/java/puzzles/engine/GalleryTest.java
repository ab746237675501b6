/*
 * Robolectric tests of the gallery screen: arrow navigation with wrap-around between pages,
 * opening a picture, importing a photo through the system picker as puzzle 0, the link tiles on
 * the last page, the rate prompt on the tenth start, and two stored flags. Each test keeps its own
 * activity controller, so lifecycle steps such as pause, stop and restart can be driven between
 * assertions.
 */
package puzzles.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import best.kids.puzzles.R;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends Screens {

    /**
     * Only built here; start() runs setup, and tests keep the controller to step the lifecycle
     * afterwards.
     */
    private final ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class);

    private GalleryActivity start() {
        return controller.setup().get();
    }

    /**
     * Returns the index of the page dot drawn from point_on, which tells which page the pager
     * shows, or -1 when no dot is lit.
     */
    private static int litDot(Activity gallery) {
        ViewGroup dots = gallery.findViewById(R.id.containerPoints);
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.point_on) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void arrowsWrapAroundAndTheLastPageShowsItsPartialItems() throws Exception {
        GalleryActivity gallery = start();
        ViewPager pager = gallery.findViewById(R.id.proc_image_gallery);
        // Left from the first page wraps to the last page, index 2. There the dots are hidden and
        // the promo title shows, and the page fills cells 0 to 6 and leaves cell 7 empty.
        gallery.findViewById(R.id.ivLeft).performClick();
        settle(pager);
        assertEquals(2, litDot(gallery));
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.containerPoints).getVisibility());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.promoTitle).getVisibility());
        ViewGroup last = waitForPage(gallery);
        assertNotNull(cell(last, 6).getDrawable());
        assertNull(cell(last, 7).getDrawable());

        // Right from the last page wraps back to page 0 and shows the dots again; one more right
        // goes to page 1.
        gallery.findViewById(R.id.ivRight).performClick();
        settle(pager);
        assertEquals(0, litDot(gallery));
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.containerPoints).getVisibility());
        gallery.findViewById(R.id.ivRight).performClick();
        settle(pager);
        assertEquals(1, litDot(gallery));
    }

    @Test
    public void aPictureOpensTheSizeChoiceWithItsNumber() throws Exception {
        GalleryActivity gallery = start();
        // Cell 3 opens the size choice for puzzle 4, one more than the cell index, and shows the
        // loading image until the gallery resumes.
        cell(waitForPage(gallery), 3).performClick();
        Intent next = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ChoosePuzzleCountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getIntExtra("puzzleNumber", -1));
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.ivLoading).getVisibility());
        // The pause and resume stand in for coming back from the started screen.
        controller.pause().resume();
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.ivLoading).getVisibility());
    }

    @Test
    public void aPickedPhotoBecomesPuzzleZero() throws Exception {
        // Registers a picker activity that accepts ACTION_PICK_IMAGES with image data, so the
        // photo intent has something to resolve to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(new ComponentName("photos", "Picker"));
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_PICK_IMAGES);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(new ComponentName("photos", "Picker"), filter);
        GalleryActivity gallery = start();
        ImageView ownPhoto = cell(waitForPage(gallery), 0);

        // Without the permission, the click asks for it, and the denial passed back shows a toast.
        ownPhoto.performClick();
        assertEquals(GalleryActivity.permissions()[0], shadowOf(gallery).getLastRequestedPermission().requestedPermissions[0]);
        // Discards anything the first click started for a result, so the read after the second
        // click gets the picker.
        shadowOf(gallery).getNextStartedActivityForResult();
        gallery.onRequestPermissionsResult(GalleryActivity.REQUEST_BUTTON_PHOTO, GalleryActivity.permissions(),
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Did not get the necessary authority", ShadowToast.getTextOfLatestToast());

        // With the permission granted, the click goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(GalleryActivity.permissions());
        ownPhoto.performClick();
        Intent picker = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        shadowOf(gallery).clearNextStartedActivities();

        // Feeds one of the bundled picture assets back as the picked photo through a registered
        // content URI.
        byte[] photo = gallery.getAssets().open("sd/pictures/5.png").readAllBytes();
        Uri uri = Uri.parse("content://media/picked/5");
        shadowOf(gallery.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(photo));
        shadowOf(gallery).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // Handling the result copies the photo byte for byte into the gallery's folder and opens
        // the size choice for puzzle 0 with the copy's path.
        Intent next = waitForStart(gallery);
        assertEquals(ChoosePuzzleCountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("puzzleNumber", -1));
        File copy = new File(next.getStringExtra("puzzleFilePath"));
        assertEquals(new File(gallery.getPath()), copy.getParentFile());
        assertArrayEquals(photo, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void tilesOpenTheirLinks() throws Exception {
        GalleryActivity gallery = start();
        // The link tiles sit on the last page, one left arrow away from page 0.
        gallery.findViewById(R.id.ivLeft).performClick();
        settle((ViewPager) gallery.findViewById(R.id.proc_image_gallery));
        ViewGroup last = waitForPage(gallery);

        // Cell 3 opens the rating page for this package, cell 4 opens a share chooser wrapping
        // ACTION_SEND, cell 5 opens a fixed store page, and cell 6 starts nothing.
        cell(last, 3).performClick();
        assertEquals(gallery.getString(R.string.rateUrlPrefix) + "best.kids.puzzles",
                shadowOf(gallery).getNextStartedActivity().getDataString());
        cell(last, 4).performClick();
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        cell(last, 5).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.colouring",
                shadowOf(gallery).getNextStartedActivity().getDataString());
        cell(last, 6).performClick();
        assertNull(shadowOf(gallery).getNextStartedActivity());
        gallery.findViewById(R.id.btnPrivacyPolicy).performClick();
        assertEquals(gallery.getString(R.string.privacy_policy_url), shadowOf(gallery).getNextStartedActivity().getDataString());
    }

    @Test
    public void theRatePromptOpensOnTheTenthStartUntilRated() {
        // setup() counts as the first start and the loop adds starts 2 to 9, eight in all, none of
        // which shows the prompt.
        GalleryActivity gallery = start();
        for (int i = 2; i < 10; i++) {
            controller.pause().stop().restart().resume();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The tenth start shows the rate dialog, and its positive button opens the rating page for
        // this app.
        controller.pause().stop().restart().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gallery.getString(R.string.rateTitle), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(gallery.getString(R.string.rateUrlPrefix) + "best.kids.puzzles",
                shadowOf(gallery).getNextStartedActivity().getDataString());

        // After rating, the next start leaves the dialog closed.
        controller.pause().stop().restart().resume();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void helpersRememberTheVersionAndTheCopyResult() {
        GalleryActivity gallery = start();
        // isNewVersion is true on the first call only, so the check also records the version. The
        // copy result starts true and then holds whatever is set.
        assertTrue(gallery.isNewVersion());
        assertFalse(gallery.isNewVersion());
        assertTrue(gallery.getCopyFilesResult());
        gallery.setCopyFilesResult(false);
        assertFalse(gallery.getCopyFilesResult());
    }
}
