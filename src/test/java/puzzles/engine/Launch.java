/*
 * Starts whatever activity the manifest marks as launcher instead of naming one, so the check
 * follows the manifest. It asserts that each of the eight cells on the first page has an image,
 * with cell 0 drawn from gallery_off, that there are three page dots with the first one lit, and
 * that the promo title is hidden. It then renders the window.
 */
package puzzles.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import best.kids.puzzles.R;

/**
 * The start: resolves the launcher activity from the manifest, starts it as a user would, lets
 * the thumbnails load and writes what the screen shows to target/launch.png. It also checks
 * page 1 (J1).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch extends Screens {

    @Test
    public void startShowsFirstPage() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER entry, and the class is loaded by
        // name, so the test holds no compile-time reference to it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, launch).setup().get();
        ViewGroup page = waitForPage(activity);

        for (int i = 0; i < 8; i++) {
            ImageView image = cell(page, i);
            assertNotNull(image.getDrawable());
        }
        assertEquals(R.drawable.gallery_off, shadowOf(cell(page, 0).getDrawable()).getCreatedFromResId());
        ViewGroup dots = activity.findViewById(R.id.containerPoints);
        assertEquals(3, dots.getChildCount());
        assertEquals(R.drawable.point_on, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.point_off, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.promoTitle).getVisibility());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view, and drawing the view onto its
        // canvas captures the screen as rendered.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // PNG is lossless, so the quality value 100 has no effect. The relative path resolves
        // against the working directory of the test run.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
