/*
 * Shows the bundled puzzle pictures as an endlessly scrolling pager of eight-cell pages. Each tap
 * opens a puzzle, a photo picker, a store page, a rating link or a share sheet. onCreate first
 * builds the path list from the app's assets and then sizes the page dots and the pager from it,
 * so pathes must be filled before getPagesCount is used. A picked photo comes back through
 * onActivityResult and the ImageLoadTask callbacks, which store its file path and open the next
 * screen as puzzle 0, while a completed rewarded ad replays the last tapped picture. A purchase
 * callback registered in onResume redraws the remove-ads button and rebuilds the pages.
 */
package puzzles.engine;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ext.SdkExtensions;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import best.kids.puzzles.MyApplication;
import best.kids.puzzles.R;

import com.android.billingclient.api.ProductDetails;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.unity3d.ads.UnityAds;
import com.wisesharksoftware.util.opencv.OpenCVLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import puzzles.engine.utils.ExceptionHandler;
import puzzles.engine.utils.ImageLoadTask;
import puzzles.engine.utils.MarketingHelper;
import puzzles.engine.utils.PermissionUtils;
import puzzles.engine.utils.Settings;
import puzzles.engine.utils.TypefaceManager;
import puzzles.engine.utils.Utils;

/**
 * Implements the ImageLoadTask listener so the photo loader started in onActivityResult reports
 * back here.
 */
public class GalleryActivity extends UnityAdsActivity implements ImageLoadTask.OnCompleteListener{

    /**
     * Product id checked through isItemPurchased in IsAdsHidden.
     */
    public static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";
    /**
     * Ad placement whose completed showing unlocks a puzzle in finishUnityAds.
     */
    public static final String UNLOCK_PUZZLES = "unlock_puzzles";

    private ViewPager pagerPictures;
    private PicturesPagerAdapter picturesPagerAdapter;
    /**
     * Asset URIs in display order: numerically sorted pictures first, then promo files in the
     * order of their numeric prefix; the cell at page p and slot i shows index p *
     * picturesOnPageCount + i.
     */
    public List<String> pathes;


    /**
     * Cells per page; must not exceed the eight cell views that instantiateItem looks up, since
     * its holder arrays have exactly eight entries.
     */
    private int picturesOnPageCount = 8;
    private DisplayImageOptions optionsPictures;
    private ImageLoader imageLoader;
    /**
     * True between onResume and onPause, so other code can tell whether the gallery is in the
     * foreground.
     */
    public static boolean active;
    /**
     * Page and cell of the last tapped picture, kept so finishUnityAds can rebuild the same puzzle
     * number after the ad closes.
     */
    private int picturePage = 0;
    private int picturePosition = 0;
    private View ivLeft, ivRight;
    /**
     * Overlays shown by startNextActivity while the next screen opens, and hidden again in
     * onResume.
     */
    private View ivLoading, ivShadow;

    /**
     * Rounds up: 20 paths at 8 per page give 2 full pages plus a remainder of 4, so 3 pages.
     * Callers divide by this value, so the asset folders must hold at least one file.
     */
    private int getPagesCount() {
        int countPage = pathes.size() / picturesOnPageCount;
        if (pathes.size() % picturesOnPageCount != 0) {
            countPage++;
        }
        return countPage;
    }

    /**
     * Holds one dot per page; child i stands for page i.
     */
    private ViewGroup containerPoints;


    static {
        // Runs once when the class loads; an Error from loading the native "processing" library is
        // printed and swallowed so the activity can still start.
        OpenCVLoader.initDebug();
        try {
            System.loadLibrary("processing");
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    private View btnRemoveAds;
    private View btnPrivacyPolicy;


    public ViewGroup promoTitle;
    public TextView tvPromoTitle1, tvPromoTitle2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // The helper is stored in a static field, so all instances of the activity share it and
        // each onCreate replaces it.
        marketingHelper = new MarketingHelper(this);
        // The shared Universal Image Loader singleton must be initialised before getInstance is
        // used on the next line.
        initImageLoader(getApplicationContext());
        imageLoader = ImageLoader.getInstance();

        // Must run before the dot and pager setup below, which size themselves from pathes.
        formImageUrls();

        containerPoints = (ViewGroup) findViewById(R.id.containerPoints);

        promoTitle = (ViewGroup) findViewById(R.id.promoTitle);
        tvPromoTitle1 = (TextView) findViewById(R.id.ivPromoTitle1);
        tvPromoTitle2 = (TextView) findViewById(R.id.ivPromoTitle2);

        Typeface face = TypefaceManager.createFromAsset(getAssets(), "fonts/Roboto-Black.ttf");
        tvPromoTitle1.setTypeface(face, Typeface.BOLD);
        tvPromoTitle2.setTypeface(face, Typeface.BOLD);

        final int pointsCount = getPagesCount();
        View view = null;
        // One dot per page; only the first starts lit because the pager opens on page 0.
        for (int i = 0; i < pointsCount; i++) {
            view = getLayoutInflater().inflate(R.layout.point, containerPoints, false);
            if (i == 0) {
                ImageView ivPoint = (ImageView) view;
                ivPoint.setImageResource(R.drawable.point_on);
            }
            containerPoints.addView(view);
        }

        // Decodes at a quarter of the width and height, a sixteenth of the pixels, and RGB_565
        // stores each pixel in 2 bytes, keeping thumbnails small in memory.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;

        optionsPictures = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .decodingOptions(options)
                .cacheInMemory(true)
                .showImageOnLoading(R.drawable.ic_load)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();

        picturesPagerAdapter = new PicturesPagerAdapter();

        pagerPictures = (ViewPager) findViewById(R.id.proc_image_gallery);

        // Start in the middle of the virtually endless pager, on a first page
        final int startItem = Integer.MAX_VALUE / 2 / getPagesCount() * getPagesCount();
        pagerPictures.setAdapter(picturesPagerAdapter);
        // With 4 pages, Integer.MAX_VALUE / 2 is 1073741823, / 4 gives 268435455, * 4 gives
        // 1073741820, which is page 0 modulo 4 and leaves about a billion items to scroll either
        // way.
        pagerPictures.setCurrentItem(startItem);
        // Keeps the dots and the promo heading in step with the selected virtual item.
        pagerPictures.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                final int pointsCount = getPagesCount();

                // Maps the virtual item back to a real page; with 3 pages, item 1073741824 is page
                // 1.
                int currentPoint = position % getPagesCount();

                // Every dot except the selected one is turned off before the selected one is lit.
                for (int i = 0; i < pointsCount; i++) {
                    if (i != currentPoint) {
                        View view = containerPoints.getChildAt(i);
                        ImageView ivPoint = (ImageView) view.findViewById(R.id.ivPoint);
                        ivPoint.setImageResource(R.drawable.point_off);
                    }
                }

                View view = containerPoints.getChildAt(position % getPagesCount());
                ImageView ivPoint = (ImageView) view.findViewById(R.id.ivPoint);
                ivPoint.setImageResource(R.drawable.point_on);

                // On the last page the promo heading replaces the dots; on every other page the
                // dots come back.
                if (currentPoint == pointsCount - 1) {
                    containerPoints.setVisibility(View.INVISIBLE);
                    promoTitle.setVisibility(View.VISIBLE);
                } else {
                    containerPoints.setVisibility(View.VISIBLE);
                    promoTitle.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        ivLeft = findViewById(R.id.ivLeft);
        ivRight = findViewById(R.id.ivRight);

        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because getCount is Integer.MAX_VALUE, stepping one item left or right wraps
                // from the first page to the last and back without reaching an end.
                pagerPictures.setCurrentItem(pagerPictures.getCurrentItem() - 1, true);
            }
        });

        ivRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagerPictures.setCurrentItem(pagerPictures.getCurrentItem() + 1, true);
            }
        });

        ivLoading = findViewById(R.id.ivLoading);
        ivShadow = findViewById(R.id.ivShadow);

        btnPrivacyPolicy = findViewById(R.id.btnPrivacyPolicy);
        btnPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.privacy_policy_url))));
            }
        });

        btnRemoveAds = findViewById(R.id.btnRemoveAds);
        btnRemoveAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If ads are already hidden the button only hides itself; otherwise a purchase
                // starts only once the application holds a non-empty product list.
                if (isAdsHidden(GalleryActivity.this)) {
                    btnRemoveAds.setVisibility(View.GONE);
                } else {
                    List<ProductDetails> list = ((MyApplication) getApplication()).productDetailsInAppList;
                    if (list != null && list.size() > 0) {
                        ((MyApplication) getApplication()).buyInApp(GalleryActivity.this);
                    }
                }
            }
        });


        // Hides the button at start when ads are already off; the purchase callback in onResume
        // keeps it in sync afterwards.
        if (isAdsHidden(GalleryActivity.this)) {
            btnRemoveAds.setVisibility(View.GONE);
        }

    }

    @Override
    protected void finishUnityAds(String placements, UnityAds.UnityAdsShowCompletionState state) {
        // Only a completed showing of the unlock placement acts; skipped showings and other
        // placements change nothing.
        if (placements.equals(UNLOCK_PUZZLES)) {
            if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
                // The code to unlock is read from CURRENT_UNLOCK_PUZZLE_CODE; if nothing was
                // stored, null is passed.
                unlockLevelByPacementId(Settings.getString(
                        self(),
                        "CURRENT_UNLOCK_PUZZLE_CODE",
                        null));

                if (picturesPagerAdapter != null) {
                    // Rebuilds the pages so the unlocked state is drawn.
                    picturesPagerAdapter.notifyDataSetChanged();
                }

                // Rebuilds the same puzzle number as actionForPicture from the page and cell that
                // its tap remembered.
                startNextActivity(picturePage * picturesOnPageCount + picturePosition + 1);
            }
        }
    }

    /**
     * Returns true when the stored last_version differs from the current versionName and saves the
     * new one, so later calls return false until the version changes. If package info cannot be
     * found it returns true without saving anything.
     */
    public boolean isNewVersion() {
        boolean result = false;
        String storedVersion = Settings.getString(this, "last_version", "");
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String currentVersion = pInfo.versionName;
            if (!storedVersion.equals(currentVersion)) {
                Settings.setString(this, "last_version", currentVersion);
                result = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            result = true;
        }
        return result;
    }


    public boolean getCopyFilesResult() {
        // Defaults to true when nothing has been stored yet.
        SharedPreferences prefs = getSharedPreferences("copy_files", Context.MODE_PRIVATE);
        return prefs.getBoolean("copy_files_result", true);
    }

    public void setCopyFilesResult(boolean result) {
        SharedPreferences.Editor editor = getSharedPreferences("copy_files", Context.MODE_PRIVATE).edit();
        editor.putBoolean("copy_files_result", result);
        // commit writes synchronously, so the value is on disk when this method returns.
        editor.commit();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful result from the photo picker is handled here.
        if (requestCode == SELECT_PHOTO && resultCode == RESULT_OK) {
            if (intent != null && intent.getData() != null) {
                // Hands the picked Uri and the getPath folder to the project's ImageLoader, which
                // reports back through onBitmapReady or onBitmapLoadError.
                new puzzles.engine.utils.ImageLoader(getPath()).load(this, intent.getData(), this);
            } else {
                // A null intent or missing data Uri goes straight to the error callback, which
                // toasts the error text because message is null.
                onBitmapLoadError(null, false, "Returned intent is null");
            }
        }
    }

    public static void initImageLoader(Context context) {
        // NORM_PRIORITY - 2 (that is, 3) keeps decoding behind UI work, and LIFO serves the most
        // recently requested images first, which suits fast paging. Disk cache files are named by
        // MD5.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .writeDebugLogs()
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Treats any package name containing "full" as the paid build.
     */
    private boolean isFullVersion() {
        return getPackageName().contains("full");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports retention and may open the rate dialog each time the activity becomes visible.
        MarketingHelper.reportRetantion(this, null);
        rate();
    }

    @Override
    public void onResume() {
        // Set first in onResume and cleared in onPause.
        GalleryActivity.active = true;
        // Hides the overlays that startNextActivity showed before leaving.
        ivLoading.setVisibility(View.INVISIBLE);
        ivShadow.setVisibility(View.INVISIBLE);

        ((MyApplication) getApplication()).setOnPurchaseUpdated(new MyApplication.OnPurchaseUpdated() {
            @Override
            public void update() {
                // Registered anew on every resume: the callback toggles the remove-ads button from
                // isAdsHidden and posts the page rebuild to the UI thread with runOnUiThread.
                if (btnRemoveAds != null) {
                    if (isAdsHidden(GalleryActivity.this)) {
                        btnRemoveAds.setVisibility(View.GONE);
                    } else {
                        btnRemoveAds.setVisibility(View.VISIBLE);
                    }
                    if (picturesPagerAdapter != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (picturesPagerAdapter != null) {
                                    picturesPagerAdapter.notifyDataSetChanged();
                                }
                            }
                        });

                    }
                }
            }
        });
        ((MyApplication) getApplication()).runOnResume();

        // The flag is cleared before the ad is shown, so each request to show an interstitial on
        // return is honoured once.
        if (Settings.getBoolean(this, "show_interstitial_on_back", false)) {
            Settings.setBoolean(this, "show_interstitial_on_back", false);
            displayInterstitialAd("video");
        }

        super.onResume();

    }


    @Override
    public void onPause() {
        GalleryActivity.active = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Ads count as hidden when the show_ads resource is false, in the full build, during the trial
     * period, or after the remove-ads purchase.
     */
    public boolean IsAdsHidden() {
        boolean show_ads = getResources().getBoolean(R.bool.show_ads);
        if (!show_ads) {
            return true;
        }
        return isFullVersion() || MarketingHelper.isTrialPeriod(this) || isItemPurchased(this, REMOVE_ADS_PUCHASE_ID);
    }

    private static MarketingHelper marketingHelper;

    /**
     * Any Throwable from the rating logic is printed and passed to ExceptionHandler, so a failure
     * never interrupts onStart.
     */
    private void rate() {
        try {
            if (marketingHelper != null) {
                marketingHelper.updateRateCondition();
                // showRate decides whether to show the dialog using the threshold 10.
                if (marketingHelper.showRate(10)) {
                    // Uses the activity's managed dialog mechanism; the dialog itself is built in
                    // onCreateDialog.
                    showDialog(Dialogs.RATE);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            new ExceptionHandler(e, "ShowRate");
        }
    }

    /**
     * Ids for managed dialogs, shared by showDialog and onCreateDialog.
     */
    private final class Dialogs {
        private static final int RATE = 1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case Dialogs.RATE:
                // Returns null when no helper exists; any unknown id also falls through to null.
                return marketingHelper != null
                        ? marketingHelper.createRateDialog(
                        getString(R.string.rateTitle),
                        getPackageName()) : null;
        }

        return null;
    }


    private void formImageUrls() {
        try {
            // The list is replaced rather than cleared, so an earlier reference to pathes keeps
            // the old contents.
            pathes = new ArrayList<String>();

            String assetNames[] = getAssets().list("sd/pictures");
            for (int i = 0; i < assetNames.length; i++) {
                if (assetNames[i].endsWith(".jpg")
                        || assetNames[i].endsWith(".png")) {
                    pathes.add("assets://sd/pictures/" + assetNames[i]);
                }
            }

            // Sorts by the number in the file name, so 2.png comes before 10.png, which a plain
            // string sort would reverse. Each name must be an integer: otherwise parseInt throws
            // NumberFormatException, which the IOException handler below does not catch.
            Collections.sort(pathes, new Comparator<String>() {
                @Override
                public int compare(String lhs, final String rhs) {
                    int l = Integer.parseInt(lhs.replace("assets://sd/pictures/", "")
                            .replace(".jpg", "")
                            .replace(".png", ""));
                    int r = Integer.parseInt(rhs.replace("assets://sd/pictures/", "")
                            .replace(".jpg", "")
                            .replace(".png", ""));
                    return l - r;
                }
            });

            // Promo files are not filtered by extension and are appended after all pictures, so
            // they land on the final page or pages.
            assetNames = getAssets().list("sd/promo");

            List<String> fileNames = new ArrayList<>();

            for (int i = 0; i < assetNames.length; i++) {
                fileNames.add(assetNames[i]);
            }

            // Promo files are named "<order>_<package>.png"
            Collections.sort(fileNames, new Comparator<String>() {
                @Override
                public int compare(String lhs, final String rhs) {
                    // For example, 1_a.png, 2_b.png and 10_c.png sort as 1, 2, 10 by the number
                    // before the first underscore; a name without a leading number throws
                    // NumberFormatException.
                    int l = Integer.parseInt(lhs.split("_")[0]);
                    int r = Integer.parseInt(rhs.split("_")[0]);
                    return l - r;
                }
            });

            for (int i = 0; i < fileNames.size(); i++) {
                pathes.add("assets://sd/promo/" + fileNames.get(i));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (picturesPagerAdapter != null) {
            picturesPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Pager over Integer.MAX_VALUE virtual items; each item maps by modulo onto one real page of
     * up to eight cells.
     */
    public class PicturesPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager destroy and rebuild every attached page on
            // notifyDataSetChanged, which is how purchase and unlock changes get redrawn.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key.
            return object == view;
        }


        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.item_grid, container, false);

            // Both arrays are fixed at eight entries, matching item1 to item8 in the item_grid
            // layout.
            final View[] cells = new View[]{
                    view.findViewById(R.id.item1),
                    view.findViewById(R.id.item2),
                    view.findViewById(R.id.item3),
                    view.findViewById(R.id.item4),
                    view.findViewById(R.id.item5),
                    view.findViewById(R.id.item6),
                    view.findViewById(R.id.item7),
                    view.findViewById(R.id.item8),
            };

            final HolderView[] views = new HolderView[]{
                    new HolderView(R.id.item1),
                    new HolderView(R.id.item2),
                    new HolderView(R.id.item3),
                    new HolderView(R.id.item4),
                    new HolderView(R.id.item5),
                    new HolderView(R.id.item6),
                    new HolderView(R.id.item7),
                    new HolderView(R.id.item8),
            };

            // Fills each holder with the four image layers of its cell.
            for (int i = 0; i < picturesOnPageCount; i++) {
                views[i].image = (ImageView) cells[i].findViewById(R.id.image);
                views[i].shadow = (ImageView) cells[i].findViewById(R.id.imageShadow);
                views[i].dark = (ImageView) cells[i].findViewById(R.id.imageDark);
                views[i].lock = (ImageView) cells[i].findViewById(R.id.imageLock);
            }

            // The same rounded-up count as the dots, so a trailing partial page is shown too.
            int count = getPagesCount();
            // With 20 paths and 3 pages, item 1073741825 gives 1073741825 % 3 = 2, so indices 16
            // to 23; only 16 to 19 exist, and the last four cells keep their inflated defaults
            // with no click handler.
            int positionInList = position % count;

            for (int i = 0; i < picturesOnPageCount; i++) {
                int currentIndex = positionInList * picturesOnPageCount + i;
                Log.d("AAA", "position = " + position + " pageCount = " + count + " positionInList = " + positionInList + " index = " + currentIndex);
                if (pathes.size() > currentIndex) {
                    // The checks run in this order and the first match wins, so a promo file whose
                    // name contains rateus or share gets that action rather than the store link.
                    // The file pictures/1.png always becomes the choose-your-own-photo cell.
                    if (pathes.get(currentIndex).contains("null")) {
                        actionForNullPicture(views[i], pathes.get(currentIndex), positionInList, i);
                    } else if (pathes.get(currentIndex).endsWith("pictures/1.png")) {
                        actionForChooseFile(views[i], pathes.get(currentIndex), positionInList, i);
                    } else if (
                            pathes.get(currentIndex).contains("rateus")
                                    || pathes.get(currentIndex).contains("rate_us")
                            ) {
                        actionForRateUs(views[i], pathes.get(currentIndex), positionInList, i);

                    } else if (pathes.get(currentIndex).contains("share")) {
                        actionForShare(views[i], pathes.get(currentIndex), positionInList, i);

                    } else if (pathes.get(currentIndex).contains("promo")) {
                        actionForPromoApp(views[i], pathes.get(currentIndex), positionInList, i);
                    } else {
                        actionForPicture(views[i], pathes.get(currentIndex), positionInList, i);
                    }
                }
            }
            // The tag keeps the holders with the page view.
            view.setTag(views);
            container.addView(view);
            return view;
        }

        private void actionForNullPicture(final HolderView view,
                                          final String path,
                                          final int page,
                                          final int position) {
            // Shows the image with no shadow, dimming or lock, and clears both listeners so a
            // recycled cell does nothing when tapped.
            view.shadow.setVisibility(View.INVISIBLE);
            view.dark.setVisibility(View.INVISIBLE);
            view.lock.setVisibility(View.INVISIBLE);
            imageLoader.displayImage(path,
                    view.image, optionsPictures, null);
            view.image.setOnClickListener(null);
            view.image.setOnLongClickListener(null);
        }

        private void actionForPicture(final HolderView view,
                                      final String path,
                                      final int page,
                                      final int position) {
            view.shadow.setVisibility(View.VISIBLE);
            view.shadow.setImageResource(R.drawable.preview_shadow);
            view.dark.setVisibility(View.INVISIBLE);
            view.lock.setVisibility(View.INVISIBLE);

            imageLoader.displayImage(path,
                    view.image, optionsPictures, null);
            // The puzzle number is the list index plus one: page 1, cell 2 gives 1 * 8 + 2 + 1 =
            // 11, which is pathes index 10. Page and cell are saved first so finishUnityAds can
            // start the same puzzle.
            view.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    picturePage = page;
                    picturePosition = position;
                    startNextActivity(page * picturesOnPageCount + position + 1);
                }
            });
        }

        private void actionForChooseFile(final HolderView view,
                                         final String path,
                                         final int page,
                                         final int i) {
            view.shadow.setVisibility(View.INVISIBLE);
            view.dark.setVisibility(View.INVISIBLE);
            view.lock.setVisibility(View.INVISIBLE);
            // Shows a fixed drawable instead of loading the asset at path.
            view.image.setImageResource(R.drawable.gallery_off);

            view.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for the version-specific permissions from permissions(); the callback
                    // opens the picker, and any Throwable it raises is ignored.
                    PermissionUtils.askPermission(GalleryActivity.this, permissions(), REQUEST_BUTTON_PHOTO, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                selectPhoto();
                            } catch (Throwable err) {
                            }
                        }
                    });

                }
            });

        }

        private void actionForPromoApp(final HolderView view,
                                       final String imagePath,
                                       final int page,
                                       final int i) {
            view.shadow.setVisibility(View.VISIBLE);
            view.shadow.setImageResource(R.drawable.shadow_icon);
            imageLoader.displayImage(imagePath,
                    view.image, optionsPictures, null);
            view.dark.setVisibility(View.INVISIBLE);
            view.lock.setVisibility(View.INVISIBLE);
            view.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String packageName = imagePath.split("_")[1].replace(".png", "");
                    String url = "https://play.google.com/store/apps/details?id=" + packageName;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });
        }

        private void actionForRateUs(final HolderView view,
                                     final String imageUrl,
                                     final int page,
                                     final int i) {
            view.shadow.setVisibility(View.INVISIBLE);
            imageLoader.displayImage(imageUrl,
                    view.image, optionsPictures, null);
            view.dark.setVisibility(View.INVISIBLE);
            view.lock.setVisibility(View.INVISIBLE);
            view.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens rateUrlPrefix followed by this app's package name; the path test
                    // repeats the routing test in instantiateItem.
                    if (imageUrl.contains("rateus") || imageUrl.contains("rate_us")) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(getString(R.string.rateUrlPrefix) + getPackageName()));
                        startActivity(i);
                    }
                }
            });
        }

        private void actionForShare(final HolderView view,
                                    final String imageUrl,
                                    final int page,
                                    final int i) {
            view.shadow.setVisibility(View.INVISIBLE);
            imageLoader.displayImage(imageUrl,
                    view.image, optionsPictures, null);
            view.dark.setVisibility(View.INVISIBLE);
            view.lock.setVisibility(View.INVISIBLE);
            view.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imageUrl.contains("share")) {
                        try {
                            // Sends a plain-text recommendation through a chooser; any failure to
                            // start it is ignored.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    "\nLet me recommend you this application\n\nhttps://play.google.com/store/apps/details?id=best.kids.puzzles\n\n");
                            startActivity(Intent.createChooser(intent, "choose one"));
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of item_grid to be a LinearLayout, because
            // instantiateItem returns that root.
            container.removeView((LinearLayout) object);
        }

    }


    /**
     * Set by onBitmapReady for a picked photo, passed once by startNextActivity, and then cleared
     * so later picture taps send null.
     */
    private String puzzleFilePath;

    private static final int REQUEST_CODE_PUZZLE = 100;
    /**
     * Request code matched in onActivityResult for the picker's result.
     */
    public static final int SELECT_PHOTO = 1000;
    /**
     * Request code for the permission prompt from the choose-photo cell;
     * onRequestPermissionsResult matches on it.
     */
    public static final int REQUEST_BUTTON_PHOTO = 100;


    /**
     * Folder named by the photoFolder string and resolved by Utils; onActivityResult hands it to
     * the photo loader.
     */
    public String getPath() {
        return Utils.getFolderPath(getApplicationContext(), getApplicationContext().getString(R.string.photoFolder));
    }


    public static String[] storage_permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    public static String[] storage_permissions_33 = {
            Manifest.permission.READ_MEDIA_IMAGES
    };

    /**
     * From API 33 (TIRAMISU) reading images needs READ_MEDIA_IMAGES; older versions ask for
     * WRITE_EXTERNAL_STORAGE.
     */
    public static String[] permissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return storage_permissions_33;
        } else {
            return storage_permissions;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes whether this is the photo-button request, the grant results, an action that opens
        // the picker, and an action that shows a toast on refusal.
        PermissionUtils.onRequestPermissionsResult(
                requestCode == REQUEST_BUTTON_PHOTO,
                grantResults,
                new Runnable() {
                    public void run() {
                        try {
                            selectPhoto();
                        } catch (Throwable err) {
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(self(), "Did not get the necessary authority", Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    /**
     * API 33 and later always report the system photo picker; API 30 to 32 report it only with R
     * extension version 2 or later; anything older falls back.
     */
    private boolean isPhotoPickerAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int version = SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
            return version >= 2;
        } else {
            return false;
        }
    }

    private void selectPhoto() {
        try {
            // The picker intent is built first and swapped for ACTION_PICK on devices without the
            // photo picker; setType applies to whichever intent remains.
            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (!isPhotoPickerAvailable()) {
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }
            intent.setType("image/*");
            // If no app can handle the intent, nothing happens and no message is shown.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, SELECT_PHOTO);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            new ExceptionHandler(ex, "selectPhoto");
        }
    }

    private void startNextActivity(int puzzleNumber) {
        Intent intent = new Intent(self(), ChoosePuzzleCountActivity.class);
        // Puzzle 0 is the user's picked photo, since picture taps always give 1 or more. For it,
        // clearAllParams is called with 0 and each of 2 to 6, 8, 9 and 10 before the new image
        // opens.
        if (puzzleNumber == 0) {
            PuzzleView.clearAllParams(self(), 0, 2);
            PuzzleView.clearAllParams(self(), 0, 3);
            PuzzleView.clearAllParams(self(), 0, 4);
            PuzzleView.clearAllParams(self(), 0, 5);
            PuzzleView.clearAllParams(self(), 0, 6);
            PuzzleView.clearAllParams(self(), 0, 8);
            PuzzleView.clearAllParams(self(), 0, 9);
            PuzzleView.clearAllParams(self(), 0, 10);
        }
        intent.putExtra("puzzleNumber", puzzleNumber);
        intent.putExtra("puzzleFilePath", puzzleFilePath);
        puzzleFilePath = null;
        // The overlays stay up until this activity resumes again.
        ivShadow.setVisibility(View.VISIBLE);
        ivLoading.setVisibility(View.VISIBLE);
        startActivity(intent);
    }

    @Override
    public void onBitmapReady(String puzzleFilePath) {
        // The path is stored first because startNextActivity reads it and then clears it.
        this.puzzleFilePath = puzzleFilePath;
        startNextActivity(0);
    }

    @Override
    public void onBitmapLoadError(String message, boolean byPreloading, String error) {
        // Shows message when one is given, otherwise the error text.
        Toast.makeText(self(), message != null ? message : error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStartLoad() {

    }

    /**
     * Lets inner classes and callbacks reach the activity without qualifying this.
     */
    public Activity self() {
        return this;
    }
}
