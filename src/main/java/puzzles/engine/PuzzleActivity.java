/*
 * Runs one jigsaw round on top of PuzzleView. onCreate reads the puzzle and grid size from the
 * intent and wires the toolbar buttons. It then animates one ImageView per piece from its cell on
 * the board out to a random spot along a screen edge. onResume starts LoadTask, which has
 * PuzzleView load its images off the main thread; checkPuzzleReady waits for that load to end,
 * then hands the edge positions to PuzzleView and hides the ImageViews. When PuzzleView reports
 * completion, puzzleReady shows the finished picture, and the save and share buttons write the
 * board to a JPEG through SaveTask, while onPause unloads the images and finishUnityAds grants
 * hints after a completed ad.
 */
package puzzles.engine;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import best.kids.puzzles.MyApplication;
import best.kids.puzzles.R;

import com.android.billingclient.api.ProductDetails;
import com.unity3d.ads.UnityAds;
import com.wisesharksoftware.util.AssetsUtils;
import com.wisesharksoftware.util.Dialogs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import puzzles.engine.utils.PermissionUtils;
import puzzles.engine.utils.RateUs;
import puzzles.engine.utils.Settings;
import puzzles.engine.utils.Utils;

public class PuzzleActivity extends UnityAdsActivity implements PuzzleView.OnPuzzleReady {

    /**
     * Request codes given to PermissionUtils.askPermission and compared again in
     * onRequestPermissionsResult to tell whether a granted permission was asked for saving or for
     * sharing.
     */
    public static final int REQUEST_BUTTON_SHARE = 100;
    public static final int REQUEST_BUTTON_SAVE = 101;

    /**
     * Storage permission for versions below Android 13; permissions() chooses between this array
     * and the READ_MEDIA_IMAGES one below.
     */
    public static String[] storage_permissions = new String[]{
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static String[] storage_permissions_33 = new String[]{
        Manifest.permission.READ_MEDIA_IMAGES
    };

    /**
     * Board view that owns the pieces once loading ends; every hint, save, readiness and unload
     * step goes through it.
     */
    protected PuzzleView puzzleView;

    /**
     * The defaults are overwritten in onCreate from the intent extras; variantNumber -1 and null
     * strings are passed on to PuzzleView.loadImages as they are.
     */
    private int puzzleNumber = 1, variantNumber = -1;
    private String templateOffsets = null, puzzleFilePath = null;
    /**
     * Grid side length, so the board has cardsNumber × cardsNumber pieces; the field default of 3
     * is replaced in onCreate, where a missing extra gives 1.
     */
    private int cardsNumber = 3;
    private View btnBack;
    private View btnMix;
    private View btnHint;
    private View hintContainer;
    private View adHint;
    private View btnHintPiece;
    private View hintPieceContainer;
    private View adHintPiece;
    private View btnSave;
    private View btnShare;
    /**
     * pieces, points and sides are parallel lists indexed by row * cardsNumber + column: the
     * temporary ImageView for a piece, its end position as fractions of the parent, and the screen
     * edge it was sent to.
     */
    private List<ImageView> pieces = new ArrayList<>();
    private List<PointF> points = new ArrayList<>();
    private List<Integer> sides = new ArrayList<>();
    private View progressBar;
    /**
     * loadEnded turns true when LoadTask finishes, and checkPuzzleReady does nothing before that.
     * loadStarted keeps onResume from starting a second load while one runs, and it is reset when
     * the load ends, so a later resume loads again.
     */
    private boolean loadEnded = false;
    private boolean loadStarted = false;
    private View btnRemoveAds;
    private LoadTask task = null;
    /**
     * Static flag, set in onResume and cleared in onPause, exposed through isActive.
     */
    private static boolean active = false;

    public static boolean isActive(){
        return active;
    }

    public static void setActive(boolean active){
        PuzzleActivity.active = active;
    }

    /**
     * Android 13 (TIRAMISU) and later get READ_MEDIA_IMAGES; older versions get
     * WRITE_EXTERNAL_STORAGE.
     */
    public static String[] permissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? storage_permissions_33 : storage_permissions;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzle);
        Intent intent = getIntent();
        // Missing extras fall back to variant -1, puzzle 1 and one card per side; the two string
        // extras stay null.
        variantNumber = intent.getIntExtra("variantNumber", -1);
        templateOffsets = intent.getStringExtra("templateOffsets");
        puzzleNumber = intent.getIntExtra("puzzleNumber", 1);
        puzzleFilePath = intent.getStringExtra("puzzleFilePath");
        cardsNumber = intent.getIntExtra("cardsNumber", 1);

        btnBack = findViewById(R.id.btnBack);
        btnMix = findViewById(R.id.btnMix);
        btnHint = findViewById(R.id.btnHint);
        hintContainer = findViewById(R.id.hintContainer);
        adHint = findViewById(R.id.adHint);
        btnHintPiece = findViewById(R.id.btnHintPiece);
        hintPieceContainer = findViewById(R.id.hintPieceContainer);
        adHintPiece = findViewById(R.id.adHintPiece);
        btnSave = findViewById(R.id.btnSave);
        btnShare = findViewById(R.id.btnShare);
        btnRemoveAds = findViewById(R.id.btnRemoveAds);
        // When ads are already hidden the button only removes itself. Otherwise the purchase flow
        // starts only if the application already holds a non-empty product list, so a tap before
        // billing details arrive does nothing.
        btnRemoveAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(UnityAdsActivity.isAdsHidden(PuzzleActivity.this)){
                    btnRemoveAds.setVisibility(View.GONE);
                } else {
                    List<ProductDetails> productDetailsInAppList = ((MyApplication) getApplication()).productDetailsInAppList;
                    if(productDetailsInAppList!=null && productDetailsInAppList.size()>0) {
                        ((MyApplication) getApplication()).buyInApp(PuzzleActivity.this);
                    }
                }
            }
        });
        if(UnityAdsActivity.isAdsHidden(this)){
            btnRemoveAds.setVisibility(View.GONE);
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records that an interstitial may be shown after leaving; onKeyDown sets the same
                // setting for the hardware back key.
                Settings.setBoolean(PuzzleActivity.this, "show_interstitial_on_back", true);
                PuzzleActivity.this.onBackPressed();
            }
        });

        btnMix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the user confirms, a fresh GamePuzzleActivity starts with the same puzzle,
                // variant, offsets and grid size. The saved piece parameters are cleared and
                // isNeedSavePuzzles is set false before finishing, so the onPause that follows
                // passes false to unloadImages.
                Dialogs.showRestartDialog(PuzzleActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(PuzzleActivity.this, GamePuzzleActivity.class);
                        intent.putExtra("puzzleNumber", puzzleNumber);
                        intent.putExtra("variantNumber", variantNumber);
                        intent.putExtra("templateOffsets", templateOffsets);
                        intent.putExtra("cardsNumber", cardsNumber);
                        PuzzleView.clearAllParams(PuzzleActivity.this, puzzleNumber, cardsNumber);
                        isNeedSavePuzzles = false;
                        startActivity(intent);
                        PuzzleActivity.this.finish();
                    }
                });
            }
        });

        btnHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buyers of remove_ads toggle the gray guide freely. For others, turning the guide
                // off is always free, but turning it on is free only while adHint is not visible.
                // adHint is made visible afterwards, so the next turn-on opens the watch-ad dialog
                // instead.
                if (UnityAdsActivity.isItemPurchased(getApplicationContext(), "remove_ads")) {
                    puzzleView.toggleBgGrayImageEnabled();
                } else {
                    if (puzzleView.isGrayImageEnabled()) {
                        puzzleView.toggleBgGrayImageEnabled();
                    } else {
                        if (adHint.getVisibility() == View.VISIBLE) {
                            // Both dialog callbacks are empty; the guide is only turned on later,
                            // when finishUnityAds sees a completed ad with the tag "hint".
                            RateUs.showWatchToUnlockHintDialog(PuzzleActivity.this, "hint", R.drawable.clue_1, new RateUs.OnUnlockHintDialog() {
                                @Override
                                public void onYes() {
                                }

                                @Override
                                public void onCancelNo() {

                                }
                            });
                        } else {
                            puzzleView.toggleBgGrayImageEnabled();
                        }
                        adHint.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        btnHintPiece.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the gray hint with tag hint_piece, but every use shows a piece
                // and there is no off state; buyers get the piece at once and the adHintPiece
                // badge is hidden.
                if (UnityAdsActivity.isItemPurchased(getApplicationContext(), "remove_ads")) {
                    puzzleView.hintPuzzlePiece();
                    adHintPiece.setVisibility(View.INVISIBLE);
                } else {
                    if (adHintPiece.getVisibility() == View.VISIBLE) {
                        RateUs.showWatchToUnlockHintDialog(PuzzleActivity.this, "hint_piece", R.drawable.clue_2, new RateUs.OnUnlockHintDialog() {
                            @Override
                            public void onYes() {
                            }

                            @Override
                            public void onCancelNo() {

                            }
                        });
                    } else {
                        puzzleView.hintPuzzlePiece();
                    }
                    adHintPiece.setVisibility(View.VISIBLE);
                }
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionUtils.askPermission(PuzzleActivity.this, permissions(), REQUEST_BUTTON_SAVE, new Runnable() {
                    @Override
                    public void run() {
                        // The AsyncTask hooks are called by hand instead of execute():
                        // onPreExecute on the main thread, doInBackground on the single-thread
                        // executor, then onPostExecute posted to the main looper, where it shows
                        // toasts and starts activities. Any throwable while scheduling is
                        // swallowed. After a system permission prompt, onRequestPermissionsResult
                        // starts a SaveTask for this request code instead.
                        try {
                            final SaveTask saveTask = new SaveTask(false);
                            saveTask.onPreExecute();
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    saveTask.doInBackground();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            saveTask.onPostExecute(null);
                                        }
                                    });
                                }
                            });
                        } catch (Throwable t){
                        }
                    }
                });
            }
        });
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionUtils.askPermission(PuzzleActivity.this, permissions(), REQUEST_BUTTON_SHARE, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Same hand-driven pipeline as saving, with needShare true, so
                            // onPostExecute also sends an ACTION_SEND intent for the image.
                            final SaveTask saveTask = new SaveTask(true);
                            saveTask.onPreExecute();
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    saveTask.doInBackground();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            saveTask.onPostExecute(null);
                                        }
                                    });
                                }
                            });
                        } catch (Throwable t){
                        }
                    }
                });
            }
        });

        // One temporary ImageView per piece. The blocks below grow the list to the square of the
        // grid side for 2, 3, 4, 5, 6, 8, 9 and 10 (4, 9, 16, 25, 36, 64, 81, 100 views). The
        // loops further down read it from index 0 to cardsNumber * cardsNumber - 1.
        pieces.add((ImageView)findViewById(R.id.piece1));
        pieces.add((ImageView)findViewById(R.id.piece2));
        pieces.add((ImageView)findViewById(R.id.piece3));
        pieces.add((ImageView)findViewById(R.id.piece4));

        if(cardsNumber>2){
            pieces.add((ImageView)findViewById(R.id.piece5));
            pieces.add((ImageView)findViewById(R.id.piece6));
            pieces.add((ImageView)findViewById(R.id.piece7));
            pieces.add((ImageView)findViewById(R.id.piece8));
            pieces.add((ImageView)findViewById(R.id.piece9));
        }
        if(cardsNumber>3){
            pieces.add((ImageView)findViewById(R.id.piece10));
            pieces.add((ImageView)findViewById(R.id.piece11));
            pieces.add((ImageView)findViewById(R.id.piece12));
            pieces.add((ImageView)findViewById(R.id.piece13));
            pieces.add((ImageView)findViewById(R.id.piece14));
            pieces.add((ImageView)findViewById(R.id.piece15));
            pieces.add((ImageView)findViewById(R.id.piece16));
        }
        if(cardsNumber>4){
            pieces.add((ImageView)findViewById(R.id.piece17));
            pieces.add((ImageView)findViewById(R.id.piece18));
            pieces.add((ImageView)findViewById(R.id.piece19));
            pieces.add((ImageView)findViewById(R.id.piece20));
            pieces.add((ImageView)findViewById(R.id.piece21));
            pieces.add((ImageView)findViewById(R.id.piece22));
            pieces.add((ImageView)findViewById(R.id.piece23));
            pieces.add((ImageView)findViewById(R.id.piece24));
            pieces.add((ImageView)findViewById(R.id.piece25));
        }

        if(cardsNumber>5){
            pieces.add((ImageView)findViewById(R.id.piece26));
            pieces.add((ImageView)findViewById(R.id.piece27));
            pieces.add((ImageView)findViewById(R.id.piece28));
            pieces.add((ImageView)findViewById(R.id.piece29));
            pieces.add((ImageView)findViewById(R.id.piece30));
            pieces.add((ImageView)findViewById(R.id.piece31));
            pieces.add((ImageView)findViewById(R.id.piece32));
            pieces.add((ImageView)findViewById(R.id.piece33));
            pieces.add((ImageView)findViewById(R.id.piece34));
            pieces.add((ImageView)findViewById(R.id.piece35));
            pieces.add((ImageView)findViewById(R.id.piece36));
        }

        if(cardsNumber>7){
            pieces.add((ImageView)findViewById(R.id.piece37));
            pieces.add((ImageView)findViewById(R.id.piece38));
            pieces.add((ImageView)findViewById(R.id.piece39));
            pieces.add((ImageView)findViewById(R.id.piece40));
            pieces.add((ImageView)findViewById(R.id.piece41));
            pieces.add((ImageView)findViewById(R.id.piece42));
            pieces.add((ImageView)findViewById(R.id.piece43));
            pieces.add((ImageView)findViewById(R.id.piece44));
            pieces.add((ImageView)findViewById(R.id.piece45));

            pieces.add((ImageView)findViewById(R.id.piece46));
            pieces.add((ImageView)findViewById(R.id.piece47));
            pieces.add((ImageView)findViewById(R.id.piece48));
            pieces.add((ImageView)findViewById(R.id.piece49));
            pieces.add((ImageView)findViewById(R.id.piece50));
            pieces.add((ImageView)findViewById(R.id.piece51));
            pieces.add((ImageView)findViewById(R.id.piece52));
            pieces.add((ImageView)findViewById(R.id.piece53));
            pieces.add((ImageView)findViewById(R.id.piece54));
            pieces.add((ImageView)findViewById(R.id.piece55));
            pieces.add((ImageView)findViewById(R.id.piece56));
            pieces.add((ImageView)findViewById(R.id.piece57));
            pieces.add((ImageView)findViewById(R.id.piece58));
            pieces.add((ImageView)findViewById(R.id.piece59));
            pieces.add((ImageView)findViewById(R.id.piece60));
            pieces.add((ImageView)findViewById(R.id.piece61));
            pieces.add((ImageView)findViewById(R.id.piece62));
            pieces.add((ImageView)findViewById(R.id.piece63));
            pieces.add((ImageView)findViewById(R.id.piece64));
        }

        if(cardsNumber>8){
            pieces.add((ImageView)findViewById(R.id.piece65));
            pieces.add((ImageView)findViewById(R.id.piece66));
            pieces.add((ImageView)findViewById(R.id.piece67));
            pieces.add((ImageView)findViewById(R.id.piece68));
            pieces.add((ImageView)findViewById(R.id.piece69));
            pieces.add((ImageView)findViewById(R.id.piece70));
            pieces.add((ImageView)findViewById(R.id.piece71));
            pieces.add((ImageView)findViewById(R.id.piece72));
            pieces.add((ImageView)findViewById(R.id.piece73));
            pieces.add((ImageView)findViewById(R.id.piece74));
            pieces.add((ImageView)findViewById(R.id.piece75));
            pieces.add((ImageView)findViewById(R.id.piece76));
            pieces.add((ImageView)findViewById(R.id.piece77));
            pieces.add((ImageView)findViewById(R.id.piece78));
            pieces.add((ImageView)findViewById(R.id.piece79));
            pieces.add((ImageView)findViewById(R.id.piece80));
            pieces.add((ImageView)findViewById(R.id.piece81));
        }

        if(cardsNumber>9){
            pieces.add((ImageView)findViewById(R.id.piece82));
            pieces.add((ImageView)findViewById(R.id.piece83));
            pieces.add((ImageView)findViewById(R.id.piece84));
            pieces.add((ImageView)findViewById(R.id.piece85));
            pieces.add((ImageView)findViewById(R.id.piece86));
            pieces.add((ImageView)findViewById(R.id.piece87));
            pieces.add((ImageView)findViewById(R.id.piece88));
            pieces.add((ImageView)findViewById(R.id.piece89));
            pieces.add((ImageView)findViewById(R.id.piece90));
            pieces.add((ImageView)findViewById(R.id.piece91));
            pieces.add((ImageView)findViewById(R.id.piece92));
            pieces.add((ImageView)findViewById(R.id.piece93));
            pieces.add((ImageView)findViewById(R.id.piece94));
            pieces.add((ImageView)findViewById(R.id.piece95));
            pieces.add((ImageView)findViewById(R.id.piece96));
            pieces.add((ImageView)findViewById(R.id.piece97));
            pieces.add((ImageView)findViewById(R.id.piece98));
            pieces.add((ImageView)findViewById(R.id.piece99));
            pieces.add((ImageView)findViewById(R.id.piece100));
        }

        puzzleView = (PuzzleView) findViewById(R.id.puzzleView);
        puzzleView.setOnPuzzleReady(this);

        // BitmapFactory.decodeFile returns null when the file is absent or cannot be decoded, and
        // that null is passed to setBgGrayImage unchanged.
        Bitmap bitmap = BitmapFactory.decodeFile(getExternalFilesDir(null).toString() + "/gray.png");
        puzzleView.setBgGrayImage(bitmap);

        progressBar = findViewById(R.id.progressBar);

        Random random = new Random();

        // coef * cardsNumber stays at 1.72, so every piece image is 1.72 cell widths wide: 0.43
        // for a 4×4 grid, 0.86 for 2×2. With the 0.2093 tab ratio below, 1.72 × 0.2093 ≈ 0.36, so
        // an image is its cell plus one 0.36-cell rod on each side.
        float example_size = 4f;
        float coef = 0.43f / cardsNumber * example_size;//кол-во клеток * coef = const
        float pieceOffset = getResources().getDimension(R.dimen.border_offset);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // The board is a square whose side is the screen height minus pieceOffset at top and
        // bottom, centred horizontally. A 1920×1080 screen with a 20 px offset gives a 1040 px
        // board starting at x = 440.
        float widthReal = screenHeight - pieceOffset * 2.0f;
        float startXForClickableCanvas = (screenWidth - widthReal) / 2.0f;
        // In that example a 4×4 grid gives pieceWidth_px = 0.43 × 1040 ≈ 447 px and rodSize ≈ 93.6
        // px, which is 0.36 of the 260 px cell.
        float pieceWidth_px = coef * widthReal;
        float widthTabRatio = 0.20930232f;
        float rodSize = widthTabRatio * pieceWidth_px;
        // Rod size as a fraction of screen width and height, used to shift start points so that a
        // piece's cell, not the corner of its larger image, lines up with its board cell.
        // rodYRatio also subtracts pieceOffset because the board starts that far below the top.
        float rodXRatio = rodSize / screenWidth;
        float rodYRatio = (rodSize - pieceOffset) / screenHeight;
        float rodYRatioPiece = rodSize / screenHeight;
        int pieceWidth_px_int = (int) pieceWidth_px;

        RelativeLayout.LayoutParams piecesParams = new RelativeLayout.LayoutParams(pieceWidth_px_int, pieceWidth_px_int);

        // Piece images come from app-specific external storage and use a 1-based index: j = 0
        // reads puzzle_1_1.png. A file that cannot be decoded leaves that view with a null bitmap.
        for(int j=0; j<(cardsNumber*cardsNumber); j++){
            Bitmap imageBitmap = BitmapFactory.decodeFile(getExternalFilesDir(null).toString() + "/puzzle_1_" + (j+1) + ".png");
            pieces.get(j).setImageBitmap(imageBitmap);
        }
        // pick a random border side for each piece: 1 top, 2 left, 3 right, 4 bottom
        int side1Num = 0, side2Num = 0, side3Num = 0, side4Num = 0;
        // Per-side caps spread the pieces out: 2 per side for 2×2, 3 for 3×3 and 35 otherwise. The
        // retry loop ends because there are enough slots for every piece. For 2×2, top and bottom
        // are also banned, leaving exactly 2 + 2 slots for 4 pieces, so those grids always end
        // with two pieces on the left and two on the right. 3×3 has 12 slots for 9 pieces, and 4 ×
        // 35 = 140 covers the 100-piece grid.
        for(int i=0; i<cardsNumber; i++){
            for(int j=0; j<cardsNumber; j++){
                boolean placed = false;
                while(!placed) {
                    int side = random.nextInt(4) + 1;
                    int count = 35;
                    if(cardsNumber==3){
                        count = 3;
                    } else if(cardsNumber==2){
                        count = 2;
                    }
                    boolean side1 = side == 1 && side1Num < count;
                    boolean side2 = side == 2 && side2Num < count;
                    boolean side3 = side == 3 && side3Num < count;
                    boolean side4 = side == 4 && side4Num < count;
                    if(cardsNumber==2){
                        side4 = false;
                        side1 = false;
                    }
                    if (side1 || side2 || side3 || side4) {
                        sides.add(side);
                        if (side == 1) {
                            side1Num++;
                        }
                        if (side == 2) {
                            side2Num++;
                        }
                        if (side == 3) {
                            side3Num++;
                        }
                        if (side == 4) {
                            side4Num++;
                        }
                        placed = true;
                    }
                }
            }
        }

        // End-point bounds as fractions of the parent. maxYRatio puts a piece's bottom on the
        // screen's bottom edge, and maxXRatio puts its right side at about the right edge.
        // minYRatio is a tiny negative value used for the top row.
        float maxYRatio = 1.0f - pieceWidth_px / (screenHeight * 1.0f);
        float maxXRatio = 1.0f - (pieceWidth_px - rodXRatio) / (screenWidth * 1.0f);
        float minYRatio = -rodYRatioPiece / (screenHeight * 1.0f);

        // Space kept clear near the toolbar buttons on each edge, converted from pixels to
        // fractions of screen width or height so it can be mixed with the ratios above; 120 px on
        // a 1920 px wide screen becomes 0.0625.
        float top_border_left_offset_for_buttons = getResources().getDimensionPixelSize(R.dimen.top_border_left_offset_for_buttons)/(getResources().getDisplayMetrics().widthPixels*1.0f);
        float top_border_right_offset_for_buttons = getResources().getDimensionPixelSize(R.dimen.top_border_right_offset_for_buttons)/(getResources().getDisplayMetrics().widthPixels*1.0f);

        float left_border_top_offset_for_buttons = getResources().getDimensionPixelSize(R.dimen.left_border_top_offset_for_buttons)/(getResources().getDisplayMetrics().heightPixels*1.0f);
        float left_border_bottom_offset_for_buttons = getResources().getDimensionPixelSize(R.dimen.left_border_bottom_offset_for_buttons)/(getResources().getDisplayMetrics().heightPixels*1.0f);

        float bottom_border_left_offset_for_buttons = getResources().getDimensionPixelSize(R.dimen.bottom_border_left_offset_for_buttons)/(getResources().getDisplayMetrics().widthPixels*1.0f);
        float bottom_border_right_offset_for_buttons = getResources().getDimensionPixelSize(R.dimen.bottom_border_right_offset_for_buttons)/(getResources().getDisplayMetrics().widthPixels*1.0f);

        float right_border_top_offset_for_buttons = getResources().getDimensionPixelSize(R.dimen.right_border_top_offset_for_buttons)/(getResources().getDisplayMetrics().heightPixels*1.0f);
        float right_border_bottom_offset_for_buttons = getResources().getDimensionPixelSize(R.dimen.right_border_bottom_offset_for_buttons)/(getResources().getDisplayMetrics().heightPixels*1.0f);

        int index=0;
        for(int i=0; i<cardsNumber; i++){
            for(int j=0; j<cardsNumber; j++){
                float randomY;
                float randomX;
                // Top and bottom pieces get a random x between that edge's two clear gaps and a
                // fixed y. Left and right pieces get a random y between their edge's gaps and a
                // fixed x, and the left edge reuses the top edge's left gap as its x.
                if(sides.get(index) == 1){
                    randomX = random.nextFloat() * (maxXRatio - top_border_right_offset_for_buttons - top_border_left_offset_for_buttons) + top_border_left_offset_for_buttons;
                    randomY = minYRatio;
                } else if(sides.get(index) == 2){
                    float minY = minYRatio + left_border_top_offset_for_buttons;
                    randomY = random.nextFloat() * (maxYRatio - left_border_bottom_offset_for_buttons - minY) + minY;
                    randomX = top_border_left_offset_for_buttons;
                } else if(sides.get(index) == 3){
                    float minY = minYRatio + right_border_top_offset_for_buttons;
                    randomY = random.nextFloat() * (maxYRatio - right_border_bottom_offset_for_buttons - minY) + minY;
                    randomX = maxXRatio;
                } else{
                    randomX = random.nextFloat() * (maxXRatio - bottom_border_right_offset_for_buttons - bottom_border_left_offset_for_buttons) + bottom_border_left_offset_for_buttons;
                    randomY = maxYRatio;
                }

                // PointF holds (x, y); these are the same end points handed to
                // puzzleView.setPositions once loading ends.
                points.add(new PointF(randomX, randomY));

                // The start point is the piece's own board cell: canvas left minus one rod, plus j
                // cell widths across and i cell heights down. In the 1920×1080, 4×4 example,
                // column 1 starts at (440 − 93.6 + 260) / 1920 ≈ 0.316.
                float startX = startXForClickableCanvas / (screenWidth * 1.0f) - rodXRatio + j * (1.0f / cardsNumber * widthReal) / (screenWidth * 1.0f);
                float startY = -rodYRatio + i * (1.0f / cardsNumber * widthReal) / (screenHeight * 1.0f);

                // RELATIVE_TO_PARENT makes all four values fractions of the parent size, which is
                // why every position above is computed as a ratio.
                TranslateAnimation translateAnimation =
                        new TranslateAnimation(
                                Animation.RELATIVE_TO_PARENT, startX,
                                Animation.RELATIVE_TO_PARENT, randomX,
                                Animation.RELATIVE_TO_PARENT, startY,
                                Animation.RELATIVE_TO_PARENT, randomY);
                // Pieces wait 1.5 s on the board, then slide to their edge in 1.5 s. With
                // fillAfter false, a view drops back to its layout spot when the slide ends unless
                // checkPuzzleReady hides it in onAnimationEnd.
                translateAnimation.setDuration(1500);
                translateAnimation.setStartOffset(1500);
                translateAnimation.setFillAfter(false);
                final int finalIndex = index;
                translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // A piece becomes visible only when its slide starts and uses a hardware
                        // layer while moving; checkPuzzleReady sets the layer back to none.
                        pieces.get(finalIndex).setVisibility(View.VISIBLE);
                        pieces.get(finalIndex).setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        checkPuzzleReady();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // All views share one square LayoutParams sized to pieceWidth_px.
                pieces.get(index).setLayoutParams(piecesParams);
                pieces.get(index).startAnimation(translateAnimation);
                index++;
            }
        }
        // Has no effect here: loadEnded can only be set by a LoadTask, and that task is started
        // later from onResume.
        checkPuzzleReady();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("AAA", "onResume PuzzleActivity");

        // Marks the activity active, then registers a purchase listener that shows or hides
        // btnRemoveAds whenever the ad status changes.
        setActive(true);

        ((MyApplication)getApplication()).setOnPurchaseUpdated(new MyApplication.OnPurchaseUpdated() {
            @Override
            public void update() {
                if(btnRemoveAds!=null) {
                    if (UnityAdsActivity.isAdsHidden(PuzzleActivity.this)) {
                        btnRemoveAds.setVisibility(View.GONE);
                    } else {
                        btnRemoveAds.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        ((MyApplication)getApplication()).runOnResume();

        // The load is queued on the view so it starts on the main thread after onResume returns.
        // loadStarted stops a resume during a running load from starting a second one.
        puzzleView.post(new Runnable() {
            @Override
            public void run() {
                if(!loadStarted) {
                    task = new LoadTask(PuzzleActivity.this);
                    task.execute();
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("AAA", "onPause PuzzleActivity");
        setActive(false);
        // Frees PuzzleView's images on every pause and passes isNeedSavePuzzles along; restart and
        // back without a dialog set it false first. The next onResume loads again because the
        // finished load reset loadStarted.
        puzzleView.unloadImages(isNeedSavePuzzles);
    }

    /**
     * When isNeedDialogOnBackPressed is true, back asks for confirmation first. onBackPressed
     * resets it to true after every press, so a false value covers one press only. ready makes the
     * completion effects in puzzleReady run only once.
     */
    protected boolean isNeedDialogOnBackPressed = true;
    protected boolean ready = false;

    /**
     * Cleared together with the saved parameters, by restart or by back without a dialog, so
     * onPause then passes false to unloadImages.
     */
    private boolean isNeedSavePuzzles = true;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK){
            Settings.setBoolean(PuzzleActivity.this, "show_interstitial_on_back", true);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called from each piece animation end, from LoadTask.onPostExecute and from onCreate, but it
     * acts only after loading ends. Whichever of those calls comes after the load moves the pieces
     * into PuzzleView at their edge points and hides the ImageViews; repeated calls set the same
     * points again.
     */
    public void checkPuzzleReady(){
        if(loadEnded) {
            puzzleView.setPositions(points);
            puzzleView.setLoaded(true);
            for(int i=0;i<pieces.size(); i++){
                pieces.get(i).setLayerType(View.LAYER_TYPE_NONE, null);
                pieces.get(i).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With the dialog, the activity leaves only on confirm and isNeedSavePuzzles stays true.
        // Without it, the saved parameters are cleared and the activity leaves at once.
        if(isNeedDialogOnBackPressed){
            Dialogs.showExitDialog(this, new Runnable() {
                @Override
                public void run() {
                    PuzzleActivity.super.onBackPressed();
                }
            });
        } else{
            isNeedSavePuzzles = false;
            puzzleView.clearParams();
            super.onBackPressed();
        }
        isNeedDialogOnBackPressed = true;
    }

    public void showCustomToast() {
        // Shows save and share, then fades the congratulation image and its shadow in from 0.1 to
        // full over 800 ms, holds them, and fades them out over 800 ms, about 3.1 s in all.
        // fillAfter keeps them at alpha 0 after the fade-out.
        final View ivCongratulations = findViewById(R.id.ivCongratulations);
        final View ivShadow = findViewById(R.id.ivShadow);
        btnSave.setVisibility(View.VISIBLE);
        btnShare.setVisibility(View.VISIBLE);
        ivCongratulations.setVisibility(View.VISIBLE);
        ivShadow.setVisibility(View.VISIBLE);
        final AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f,1);
        final AlphaAnimation alphaAnimation2 = new AlphaAnimation(1,0);
        alphaAnimation.setDuration(800);
        alphaAnimation.setFillAfter(true);
        alphaAnimation2.setDuration(800);
        alphaAnimation2.setFillAfter(true);
        alphaAnimation2.setStartOffset(alphaAnimation.getStartOffset() + 1500);// show during 1500
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ivCongratulations.setAnimation(alphaAnimation2);
                ivShadow.setAnimation(alphaAnimation2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // setAnimation with an animation that has no start time set begins on the next draw. One
        // instance drives both views, so they stay in step, and the fade-out is attached only when
        // the fade-in ends.
        ivCongratulations.clearAnimation();
        ivCongratulations.setAnimation(alphaAnimation);
        ivShadow.clearAnimation();
        ivShadow.setAnimation(alphaAnimation);
    }

    @Override
    public void puzzleReady() {
        // ready limits the finished image, hidden hint buttons and congratulation overlay to the
        // first call.
        if(!ready) {
            ready = true;
            // The full picture comes from assets, so puzzle 7 reads sd/pictures/7.png; a failed
            // read passes null to setBgFinishedImage.
            Bitmap bitmap = getBitmapFromAsset(PuzzleActivity.this, "sd/pictures/"+puzzleNumber+".png");
            puzzleView.setBgFinishedImage(bitmap);
            hintContainer.setVisibility(View.INVISIBLE);
            hintPieceContainer.setVisibility(View.INVISIBLE);
            showCustomToast();
        }
    }

    /**
     * Copies the whole asset into baos through AssetsUtils.copyFileSecurity, then decodes it at
     * full size. On an IOException the stream stays null and BitmapFactory.decodeStream returns
     * null, so callers get null instead of an exception.
     */
    public static Bitmap getBitmapFromAsset(Context context, String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        AssetManager assetManager = context.getAssets();

        InputStream istr;
        ByteArrayInputStream inputStream = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            istr = assetManager.open(filePath);
            AssetsUtils.copyFileSecurity(istr, baos);
            byte[] data = baos.toByteArray();
            inputStream = new ByteArrayInputStream(data);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return BitmapFactory.decodeStream(inputStream, null, options);
    }

    /**
     * Runs PuzzleView.loadImages on a background thread, then on the main thread marks the load
     * ended and calls checkPuzzleReady. The constructor sets loadStarted before execute, so the
     * onResume check sees it at once.
     */
    public class LoadTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        public LoadTask(Context context) {
            this.context = context;
            loadStarted = true;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void result) {
            // Redraws the board with the loaded images. loadEnded then lets checkPuzzleReady act,
            // and clearing loadStarted lets a later onResume reload after onPause has unloaded the
            // images.
            puzzleView.invalidate();
            loadEnded = true;
            loadStarted = false;
            checkPuzzleReady();
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Uses the values read from the intent in onCreate; the task holds the activity
            // context until it finishes.
            puzzleView.loadImages(context, puzzleNumber, variantNumber, templateOffsets, puzzleFilePath, cardsNumber);
            return null;
        }
    }

    /**
     * Renders the board with PuzzleView.saveDraw and writes it as a JPEG on a worker thread. On
     * the main thread it then publishes the file and, when needShare is set, shares it. The
     * buttons drive it by hand, and onRequestPermissionsResult starts it with execute().
     */
    public class SaveTask extends AsyncTask<Void, Integer, Void> {

        private Uri newImageUri;
        /**
         * The path is fixed when the task is created; doInBackground writes to it and
         * onPostExecute publishes and shares that same file.
         */
        String outputPath = Utils.getFullFileName(getApplicationContext(), getApplicationContext().getString(R.string.photoFolder), "jpg");
        boolean needShare = false;
        /**
         * saved becomes true only after the JPEG is written and its stream closed; otherwise
         * onPostExecute shows "Not saved" and stops.
         */
        boolean saved = false;

        public SaveTask(boolean needShare){
            this.needShare = needShare;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!saved) {
                Toast.makeText(PuzzleActivity.this, "Not saved", Toast.LENGTH_SHORT).show();
                return;
            }
            // From Android Q the written JPEG is also copied into the MediaStore under DCIM and
            // shared by that URI. On older versions the file is shared through the FileProvider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    newImageUri = copyBitmap(PuzzleActivity.this, outputPath);
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newImageUri);
                    sendBroadcast(mediaScanIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(outputPath)));
                sendBroadcast(mediaScanIntent);
                if (needShare) {
                    share(outputPath);
                }
            }
            // newImageUri is set only in the Android Q branch, so this shares the MediaStore copy
            // there; older versions, which shared by file path above, never share a second time.
            if(newImageUri!=null && needShare) {
                share(newImageUri);
            }
            // The toast is shown even when copying failed, since that exception is only printed.
            Toast.makeText(PuzzleActivity.this, "Saved", Toast.LENGTH_SHORT).show();
        }

        /**
         * Shares a MediaStore content URI and ignores null. FLAG_GRANT_READ_URI_PERMISSION lets
         * the receiving app read it, and FLAG_ACTIVITY_NEW_TASK starts the target in its own task.
         */
        private void share(Uri uri) {
            if (uri != null) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sharingIntent.setType("image/jpg");
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(sharingIntent);
            }
        }
        /**
         * Used before Android Q: wraps the file in a FileProvider URI under the authority
         * <package>.genericfileprovider, which has to match a provider declared for the app.
         * getUriForFile throws for a path outside that provider's configured roots.
         */
        private void share(String path) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.setType("image/jpeg");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(PuzzleActivity.this, getApplicationContext().getPackageName() + ".genericfileprovider", new File(path)));
            startActivity(shareIntent);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Bitmap bt = puzzleView.saveDraw();
                // Called before the stream is opened; its return value is not used.
                Utils.getFolderPath(getApplicationContext(), getApplicationContext().getString(R.string.photoFolder));
                OutputStream outputStream = new FileOutputStream(outputPath);
                try {
                    // Writes a quality-90 JPEG. The finally block closes the stream even when
                    // compress or flush throws, and only a completed write reaches saved = true.
                    bt.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    outputStream.flush();
                } finally {
                    outputStream.close();
                }
                saved = true;
                // The rendered bitmap is recycled once written, since nothing else here keeps it.
                if (bt != null && !bt.isRecycled()) {
                    bt.recycle();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Ads started from the hint dialogs end here. Only a COMPLETED show grants the reward, chosen
     * by the tag given to showWatchToUnlockHintDialog, and the reward is applied 1 s later through
     * the board's message queue; other states grant nothing.
     */
    @Override
    protected void finishUnityAds(final String tag, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState){
        if (unityAdsShowCompletionState.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
            if (tag.equals("hint")) {
                puzzleView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        puzzleView.toggleBgGrayImageEnabled();
                    }
                }, 1000);
            }

            if (tag.equals("hint_piece")) {
                puzzleView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        puzzleView.hintPuzzlePiece();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Each PermissionUtils call is given whether the request code matches its button, together
     * with the runnable that starts that button's save; any error while starting is swallowed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(requestCode == REQUEST_BUTTON_SAVE, grantResults, new Runnable() {
            @Override
            public void run() {
                try {
                    new SaveTask(false).execute();
                } catch (Throwable t){
                }
            }
        }, null);
        PermissionUtils.onRequestPermissionsResult(requestCode == REQUEST_BUTTON_SHARE, grantResults, new Runnable() {
            @Override
            public void run() {
                try {
                    new SaveTask(true).execute();
                } catch (Throwable t){
                }
            }
        }, null);
    }

    /**
     * Copies the written JPEG into MediaStore under DCIM/<photoFolder> and returns the new content
     * URI. RELATIVE_PATH needs Android Q, which is the only branch that calls this. If insert,
     * openOutputStream or the copy fails, the partly made row is deleted before the IOException is
     * rethrown, and the stream is closed in every case.
     */
    private Uri copyBitmap(Context context, String inputPath) throws IOException {
        Uri uri = null;
        OutputStream out = null;
        try {
            ContentValues contentValues = new ContentValues();
            String relativeLocation = Environment.DIRECTORY_DCIM + File.separator + context.getString(R.string.photoFolder);
            final String fileExtension = inputPath.substring(inputPath.lastIndexOf(".") + 1); // "png" etc.
            // The display name keeps the input's extension: for a path ending in photo.jpg,
            // lastIndexOf('.') + 1 gives "jpg". A path with no dot gives index 0, so the whole
            // path becomes the extension.
            final String displayName = Utils.getDateFileName() + "." +  fileExtension;
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, relativeLocation);
            ContentResolver contentResolver = context.getContentResolver();
            uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (uri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }
            out = contentResolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException("Failed to get output stream.");
            }
            Utils.copy(new File(inputPath), out);
        } catch (IOException e) {
            if(uri != null) {
                context.getContentResolver().delete(uri, null, null);
            }
            throw e;
        } finally {
            if(out!=null) {
                out.close();
            }
        }
        return uri;
    }

    /**
     * One worker thread runs the button-started saves one after another, and handler posts each
     * result back to the main thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Handler handler = new Handler(Looper.getMainLooper());

}
