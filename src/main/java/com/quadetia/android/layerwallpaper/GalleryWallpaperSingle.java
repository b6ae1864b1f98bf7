/*
 * Runs a live wallpaper that cycles through three image positions held by a shared ImageList,
 * drawing each one full screen and fading between them. The service builds the ImageList once in
 * onCreate. Each GalleryEngine reads the preferences, registers itself as a preference listener
 * and drives one shared LiveWallpaperPainting thread. That thread loops at about 30 frames per
 * second through a stage machine: init, main, transition, no SD card and settings change. The
 * stage machine is guarded by the lock array, which the loader threads, the image callbacks and
 * the preference handler also take. Frames go through drawBitmap, which prepares each new picture
 * once and then crops or places it by the scroll offset.
 */
package com.quadetia.android.layerwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.quadetia.android.layerwallpaper.settings.Settings;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Random;

/**
 * Main wallpaper代码
 *
 */
public class GalleryWallpaperSingle extends WallpaperService {
    
    /**
     * Set by the constructor to the most recently built service, so getInstance returns that
     * object; the engine uses it to reach the application context for the painting thread.
     */
    private static GalleryWallpaperSingle instance;
    
    /**
     * Replaced on every onCreateEngine call, so it always refers to the newest engine.
     */
    public static PreviewChangeListener listener = null;
    /**
     * Static, so all engines share one painting thread: it draws for the engine that made it, and
     * an engine that is created or shown in its place stops it and makes its own.
     */
    private static Thread paintingThread = null;
    
    /**
     * Static and created only while null in onCreate, so every engine in the process works on the
     * same list.
     */
    private static ImageList imageList=null;
    /**
     * Last value read from the "isMounted" preference; onSharedPreferenceChanged compares against
     * it so the stage changes only when that value flips.
     */
    private boolean isMounted;
    
    /**
     * Name of the preferences file read by the service and by every engine.
     */
    public final static String SHARED_PREFS_NAME="com.quadetia.android.layerwallpaper";
    
    private final FilenameFilter IMAGE_FILTER = new ImageFilenameFilter();
    /**
     * Chooses circle coordinates each time a fade completes.
     */
    private final Random randGen = new Random();
    
    /**
     * options keeps a 16 KB decode buffer; optionsScale shares that same buffer and decodes at a
     * quarter of each dimension (inSampleSize 4).
     */
    private final BitmapFactory.Options options = new BitmapFactory.Options();
    private final BitmapFactory.Options optionsScale = new BitmapFactory.Options();
    
    /**
     * Milliseconds an image stays in STAGE_MAIN before the next transition; overwritten from the
     * "interval" preference.
     */
    private long timer = 5000;
    /**
     * Time from systemTime, in milliseconds, when the current image began showing; reset when a
     * loader finishes or a fade ends.
     */
    private long timeStarted = 0;
    /**
     * Filled by the engine's getScreenSize; drawBitmap uses screenHeight as the virtual height,
     * and screenWidth as the width when scrolling is off.
     */
    private int screenHeight;
    private int screenWidth;
    
    /**
     * imagePaint draws the incoming image and lastImagePaint the outgoing one; fadeTransition
     * keeps their alphas summing to 255.
     */
    private Paint imagePaint, lastImagePaint;
    private Paint noImagesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    private boolean allowClickToChange = false;
    /**
     * 1 selects the alpha fade; any other value switches straight to STAGE_MAIN with no fade.
     */
    private int transition = 1;
        
    /**
     * drawBitmap runs its ratio, rotate, trim and stretch step only while this is false and then
     * sets it true; showNewImage clears it for each new picture.
     */
    private boolean imageIsSetup=false;
    /**
     * The bitmap that drawBitmap last prepared and what the trim, rotate and stretch steps made
     * of it and of the outgoing bitmap, drawn on every later frame.
     */
    private Bitmap setupSource = null;
    private Bitmap setupBitmap = null;
    private Bitmap setupFrom = null;
    
    /**
     * Stages of the painting loop. INIT shows loading text while a loader prepares images, and
     * MAIN shows the current image until timer runs out. TRAN fades, NO_SD draws without external
     * storage, and SETTING_CHANGE reloads after a blur change.
     */
    private static final int STAGE_INIT=0;
    private static final int STAGE_MAIN=1;
    private static final int STAGE_TRAN=2;
    private static final int STAGE_NO_SD=3;
    private static final int STAGE_SETTING_CHANGE=4;
    private int currentStage=STAGE_INIT;
    /**
     * Empty array used only as a monitor; it serialises stage changes and ImageList access between
     * the painting, loader and callback threads.
     */
    private int[] lock = new int[]{};
    
    private File folder=null;
    private Thread loadingThread = null;

    /**
     * Handed to ImageList before each load; a different value from preferences sends the loop to
     * STAGE_SETTING_CHANGE.
     */
    private int blurRadius=2;
    private int circleRadius=64;

    private int moveDirectionX=1;
    private int moveDirectionY=1;
    /**
     * Stay -1 until the first fade completes, then become circleRadius plus a random 0 to 199.
     */
    private int circleX=-1;
    private int circleY=-1;
    
    /**
     * Index of the image shown next, cycling 0, 1, 2; showNewImage advances it before use, so it
     * holds the position before the target.
     */
    private int nextPosition=0;
    
    private SharedPreferences prefs = null;
    
    /**
     * Records itself as the shared instance and makes the incoming paint opaque and the outgoing
     * one transparent. It also prepares the decode options, sets up a grey, centred, 50 px text
     * paint and points folder at LayerManager2 under external storage.
     */
    public GalleryWallpaperSingle() {
        super();
        instance = this;
        Log.i("GalleryEngine", "Create a new service." );
        allowClickToChange = false;

        imagePaint = new Paint();
        imagePaint.setAlpha(255);
        lastImagePaint = new Paint();
        lastImagePaint.setAlpha(0);
                
        options.inTempStorage = new byte[16*1024];
        
        optionsScale.inTempStorage = options.inTempStorage;
        optionsScale.inSampleSize = 4;
        
        noImagesPaint.setTextAlign(Paint.Align.CENTER);
        noImagesPaint.setColor(Color.GRAY);
        noImagesPaint.setTextSize(50);
        // onCreate passes this path to ImageList before any engine has read the "folder"
        // preference.
        folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"LayerManager2");
    }
    
    public static ImageList getImageList() {
        return imageList;
    }

    public static final GalleryWallpaperSingle getInstance() {
        return instance;
    }
    
    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public SharedPreferences getSharedPreference() {
        return getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    }

    
    /**
     * Loads the preferences and builds the shared ImageList only when none exists yet, starting it
     * at position 1.
     */
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (imageList==null) {
            imageList = new ImageList(folder.getAbsolutePath(),getAssets(),blurRadius, prefs);
            imageList.setCurrentPosition( 1);
        }
        nextPosition = imageList.getCurrentPosition();
    }
    
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Reads the live storage state, unlike the isMounted field, which mirrors a preference;
     * read-only media count as not mounted here.
     */
    public static boolean isMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
        
    /**
     * Each new engine becomes the static listener.
     */
    public Engine onCreateEngine() {
        GalleryEngine engine = new GalleryEngine();
        listener = engine;
        return engine;
    }
    
    /**
     * One wallpaper surface. It keeps scroll offsets and display flags taken from preferences, and
     * forwards image edits to the ImageList under lock. It also resumes, pauses or stops the
     * shared painting thread as the surface appears, disappears or changes visibility. Its drawing
     * helpers run on that painting thread.
     */
    public class GalleryEngine  extends Engine 
        implements SharedPreferences.OnSharedPreferenceChangeListener,PreviewChangeListener{

        public static final String TAG = "GalleryEngine";
        private int desiredMinimumWidth;
        private float xOffset;
        private float xOffsetStep;
        /**
         * Stored as the negation of the platform pixel offset, so it grows as the user scrolls
         * right and is added to the start of the horizontal crop.
         */
        private int xPixelOffset;

        /**
         * Display options read from the "rotate", "scrolling", "stretching" and "trim"
         * preferences.
         */
        private boolean isRotate=false;
        private boolean isScrolling=true;
        private boolean isStretch=false;
        private boolean isTrim=false;
        

        /**
         * Captured once when the engine is built; drawBitmap and drawTextHelper size every later
         * frame from it.
         */
        private Rect surfaceFrame = getSurfaceHolder().getSurfaceFrame();
        
        private LiveWallpaperPainting painting = null;
        
        /**
         * Opacity of the incoming image during a fade, from 0 to 255, raised by 20 on each
         * fadeTransition call.
         */
        private int currentAlpha ;
        
        /**
         * Registers for settings and preference changes and applies every preference once. It then
         * enables touch events and reads the screen size. Finally it makes the shared painting
         * thread, which draws on this engine's surface, and stops the one an earlier engine made.
         */
        public GalleryEngine() {
            super();

            Log.i(TAG, "Create a new instance of GalleryEngine.");
            Settings.listener = this;
            
            currentAlpha=0;
            prefs.registerOnSharedPreferenceChangeListener(this);
            // The handler never looks at the key, so passing null simply reapplies all settings.
            onSharedPreferenceChanged(prefs,null);
            setTouchEventsEnabled(true);
            getScreenSize();
            
            if ( paintingThread!=null) {
                ((LiveWallpaperPainting) paintingThread).stopPainting();
            }
            paintingThread = new LiveWallpaperPainting(getInstance().getApplicationContext());
            Log.i(TAG, "Create a new paintingThread: "+paintingThread.getName());
            painting = (LiveWallpaperPainting) paintingThread;
        }
        
        /**
         * Wakes this engine's painting thread. When another engine's thread has become the shared
         * one, or this one ended with its surface, it is stopped and a new one takes its place.
         */
        private void resumePainting() {
            if ( paintingThread!=painting || !painting.isAlive() ) {
                ((LiveWallpaperPainting) paintingThread).stopPainting();
                paintingThread = painting = new LiveWallpaperPainting(getInstance().getApplicationContext());
                painting.start();
            }
            painting.resumePainting();
        }
        
        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            Log.i(TAG, "onSurfaceCreated");
            resumePainting();
        }
        
        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            Log.i(TAG, "onSurfaceDestroyed");
            // join returns when the thread ends or after one second, whichever comes first;
            // stopping ends it after its current pass, so nothing draws on the gone surface.
            painting.stopPainting();
            try {
                painting.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }            
        }
        
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xOffsetStep, float yOffsetStep, int xPixelOffset,
                int yPixelOffset) {
            // Only reacts to a real change. Setting currentAlpha to 255 makes the next
            // fadeTransition call end any fade in progress: 255 plus 20 is clamped to 255, and the
            // stage returns to MAIN.
            if( this.xPixelOffset!=xPixelOffset*-1
                   || this.xOffset!=xOffset 
                   || this.xOffsetStep!=xOffsetStep) {
                
                this.xPixelOffset=xPixelOffset*-1;
                this.xOffset=xOffset;
                this.xOffsetStep=xOffsetStep;
                currentAlpha=255;
            }
        }
        
        public void onDestroy() {
            super.onDestroy();
            Log.i(TAG, "onDestroy");
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        
        /**
         * The thread is paused before start, so its first iteration waits until the surface is
         * created or becomes visible. start is guarded, so a second call does not start
         * the thread again.
         */
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            Log.i(TAG, "onCreate");
            desiredMinimumWidth = getDesiredMinimumWidth();
            // Start painting
            painting.pausePainting();
            painting.start();
        }
        
        public void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {
            super.onDesiredSizeChanged(desiredWidth,desiredHeight);
            Log.v(TAG, "onDesiredSizeChanged");
            // Refreshes the shared screen size before the new desired width is adopted as the
            // virtual width used by drawBitmap.
            getScreenSize ();
            desiredMinimumWidth = desiredWidth;
        }
        
        /**
         * Fills screenWidth and screenHeight on the service from the default display's metrics;
         * the final values always come straight from widthPixels and heightPixels.
         */
        private void getScreenSize () {
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(metrics);
            if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
                screenWidth = metrics.heightPixels;
                screenHeight = metrics.widthPixels;
            }
            screenHeight = metrics.heightPixels;
            screenWidth = metrics.widthPixels;
        }
        
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            Log.i(TAG, "onVisibilityChanged");
            // Screen size is re-read on every visibility change, so a rotation while hidden is
            // picked up before drawing resumes.
            getScreenSize();
            if(visible) {
                resumePainting();
            } else  {
                painting.pausePainting();
            }                        
        }
        
        @Override
        public void onPreviewChange(PreviewChangeEvent event) {
        }
        
        @Override
        public void onImageDelete(int position) {
            // Taking lock keeps the painting and loader threads from reading the list while it is
            // being changed; the same holds for the replace and reset callbacks below.
            synchronized (lock) {
                imageList.deleteBitmap(position);
            }
        }
        
        @Override
        public void onImageReplace(int position, String newpath) {
            synchronized (lock) {
                imageList.replaceBitmap(position,newpath);
            }
        }
        
        @Override
        public void onImageReset(int position) {
            synchronized (lock) {
                imageList.resetBitmap(position);
            }
        }
        
        /**
         * Worker thread that renders frames. wait parks it, run ends its loop and start guards
         * against starting twice. The thread's own monitor carries pause and resume signals, while
         * lock guards the shared drawing state.
         */
        public class LiveWallpaperPainting extends Thread {
            private Context context;
            private int width;
            private int height;
            /**
             * 33 ms per frame caps the loop near 30 frames per second.
             */
            private int minFrameMillis = 33;
            /**
             * Starts true so a fresh thread parks until resumePainting is called.
             */
            private boolean wait;
            private boolean run;
            private boolean start;
            private long previousTime;
            private long currentTime;
            private float rotate=-1.0f;
            
            private LiveWallpaperPainting(Context context) {
                this.context = context;
                this.wait = true;
            }
            
            /**
             * Only the first call starts the thread; later calls are ignored.
             */
            public void start() {
                if (!this.start) {
                    super.start();
                    this.start = true;
                }
            }
            
            /**
             * The flag is set before notifying. A waiting thread wakes, loops back, sees wait
             * still true and parks again, while a running thread parks at its next check.
             */
            public void pausePainting() {
                wait = true;
                synchronized (this) {
                    this.notify();
                }
                Log.i(TAG, getName()+" - pausePainting");
            }
            
            /**
             * Clears the flag, then wakes the thread; after waking, continue re-checks run and
             * wait before any drawing.
             */
            public void resumePainting() {
                wait = false;
                synchronized (this) {
                    this.notifyAll();
                }
                Log.i(TAG, getName()+" - resumePainting");
            }
            
            /**
             * run false ends the loop. notifyAll wakes a parked thread so its continue reaches the
             * while test and the loop exits.
             */
            public void stopPainting() {
                run = false;
                synchronized (this) {
                    this.notifyAll();
                }
                Log.i(TAG, getName()+" - stopPainting");
            }
            
            /**
             * Each iteration parks while paused, then draws one frame for the current stage while
             * holding lock, then sleeps to hold the frame rate.
             */
            public void run() {
                try {
                    run = true;
                    while (run) {
                        synchronized (this) {
                            if (wait) {

                                try {
                                    wait();
                                    Log.i(TAG, getName()+" - wake from sleep");
                                    continue;
                                } catch (Exception e) {
                                }
                            }
                        }
                        
                        try {
                            synchronized (lock) {
                                // Live storage state overrides the stage: losing storage forces
                                // NO_SD, and regaining it moves from NO_SD back to MAIN, whatever
                                // the preference-driven isMounted field says.
                                if ( !isMounted() ) {
                                    currentStage = STAGE_NO_SD;
                                } else if (currentStage==STAGE_NO_SD) {
                                    currentStage = STAGE_MAIN;
                                }
                                switch (currentStage) {
                                case STAGE_INIT:
                                    // Loading text is redrawn every frame while one loader thread
                                    // runs; a non-null loadingThread keeps a second loader from
                                    // starting. The loader blocks on lock until this iteration
                                    // releases it, and while it loads, the painting thread waits
                                    // at its own synchronized block.
                                    drawTextHelper(getText(R.string.wallpaper_is_loading).toString());
                                    if (loadingThread==null) {
                                        loadingThread= new Thread(new Runnable() {                                            
                                            public void run() {
                                                try {
                                                    synchronized (lock) {
                                                        Log.i(TAG, getName()+" - loadingThread get the lock");
                                                        imageList.setBlurRadius(blurRadius);
                                                        // Differs from the settings-change loader only in
                                                        // passing false here.
                                                        imageList.syncDefaultBitmap(false);
                                                        imageList.getCurrentBitmap();                                                        
                                                    }
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                // Set under the lock, even after an IOException, so
                                                // the loop moves on from INIT once the loader
                                                // finishes; a blur value that came meanwhile keeps
                                                // the settings stage and loads the images again.
                                                synchronized (lock) {
                                                    if (imageList.getBlurRadius()==blurRadius) currentStage=STAGE_MAIN;
                                                }
                                                timeStarted = systemTime();
                                                loadingThread = null;
                                            }
                                        });
                                        loadingThread.setName("LoaderInit");                                        
                                        loadingThread.start();
                                    }
                                    break;
                                case STAGE_MAIN:
                                    // Redraws the current image until timer ms have passed. For
                                    // example, with timer 5000 and timeStarted 10000, frames up to
                                    // 14999 redraw, and at 15000 showNewImage starts the next
                                    // picture.
                                    if ( systemTime()-timeStarted < timer ) {
                                        drawBitmap(null,imageList.getCurrentBlurBitmap());
                                    } else {                                
                                        currentStage = STAGE_TRAN;
                                        showNewImage();
                                    }
                                    break;
                                case STAGE_TRAN:
                                    // fadeTransition adjusts the alphas first, so this frame uses
                                    // the new values. drawBitmap skips the old image once the end
                                    // of the fade has recycled it.
                                    fadeTransition();
                                    drawBitmap(imageList.getLastBlurBitmap(),imageList.getCurrentBlurBitmap());
                                    break;
                                case STAGE_NO_SD:
                                    // 不显示背景图
                                    imagePaint.setAlpha(255);
                                    Bitmap bitmap = imageList.getCurrentBlurBitmap();
                                    if ( bitmap==null ) {
                                        bitmap = ImageList.defaultBitmap;
                                        if ( bitmap!=null) {
                                            drawBitmap(null, bitmap);
                                        } else {
                                            drawTextHelper(getString(R.string.sd_card_not_available));
                                        }
                                    } else {
                                        drawBitmap(null,imageList.getCurrentBlurBitmap());
                                    }
                                    break;
                                case STAGE_SETTING_CHANGE:
                                    // Same flow as INIT, but the loader calls syncDefaultBitmap
                                    // with true after the blur radius has changed.
                                    drawTextHelper(getText(R.string.wallpaper_is_loading).toString());
                                    if (loadingThread==null) {
                                        loadingThread= new Thread(new Runnable() {
                                            public void run() {
                                                try {
                                                    synchronized (lock) {
                                                        Log.i(TAG, getName()+" - loadingThread get the lock");
                                                        imageList.setBlurRadius(blurRadius);
                                                        imageList.syncDefaultBitmap(true);
                                                        imageList.getCurrentBitmap();                                                        
                                                    }
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                synchronized (lock) {
                                                    if (imageList.getBlurRadius()==blurRadius) currentStage=STAGE_MAIN;
                                                }
                                                timeStarted = systemTime();
                                                loadingThread = null;
                                            }
                                        });
                                        loadingThread.setName("LoaderSetting");                                        
                                        loadingThread.start();
                                    }
                                    break;
                                }
                            }
                            // Both timestamps are taken back to back, so the pause after each
                            // frame is about minFrameMillis and the loop runs near 30 frames per
                            // second.
                            previousTime = System.currentTimeMillis();
                            currentTime = System.currentTimeMillis();
                            long elapseMillis = currentTime - previousTime;
                            // FPS limit
                            if (minFrameMillis - elapseMillis > 0) {
                                Thread.sleep(minFrameMillis - elapseMillis);
                            }
                            
                            currentTime = System.currentTimeMillis();
                            yield();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    Log.i(TAG, getName()+" - run end");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            /**
             * Stores the size and wakes a parked thread, which loops back to its pause check.
             */
            public void setSurfaceSize(int width, int height) {
                this.width = width;
                this.height = height;
                synchronized (this) {
                    this.notify();
                }
                Log.i(TAG, getName()+" - setSurfaceSize");
            }
        }
        
        /**
         * Draws to over from on the surface using the current paints. While imageIsSetup is false,
         * or for a new bitmap, it compares screen and picture ratios and may rotate, trim and
         * stretch. Afterwards it either crops a window from a picture larger than the screen or
         * places a smaller picture at a shifted destination. Both cases centre the picture
         * vertically and shift it horizontally by xPixelOffset. It returns without drawing when to
         * is null or recycled, or when the virtual width is zero.
         */
        private void drawBitmap(Bitmap from, Bitmap to) {
            if(to==null){
                Log.d(TAG,"to == null!");
                return;
            }
            if(to.isRecycled()){
                Log.d(TAG,"to is recycled!");
                return;
            }
            SurfaceHolder holder = getSurfaceHolder();
            int virtualWidth = desiredMinimumWidth;
            if(surfaceFrame==null){
                Log.d(TAG,"surfaceFrame == null!");
            }
            Rect dstWindow = surfaceFrame;
            

            // With scrolling off, the virtual width becomes the screen width and the offset is
            // forced to 0, so the picture stays centred.
            if(!isScrolling){
                virtualWidth=getScreenWidth();
                xPixelOffset=0;
            }
            
            // No frame is drawn until a nonzero width is known.
            if (virtualWidth==0){
                Log.d(TAG,"virtualWidth == 0 !!");
                return ;
            }
            int virtualHeight = getScreenHeight();
            if (!imageIsSetup || to != setupSource) {
                setupSource = to;
                System.gc();
                // For example, with a 1080 by 1920 portrait screen, screenRatio is 0.5625, while a
                // 4000 by 3000 photo gives a bitmapRatio of about 1.33.
                float screenRatio= ((float) virtualWidth) / virtualHeight;
                float bitmapRatio= ((float) to.getWidth()) / to.getHeight();
                if (Log.isLoggable(TAG, Log.DEBUG)){
                    Log.d(TAG, "virtualWidth = " + virtualWidth+ " virtualHeight = " + virtualHeight+" screenRatio = "+screenRatio);                    
                    Log.d(TAG, "b.getWidth() = " + to.getWidth()+ " b.getHeight() = " + to.getHeight()+" bitmapRatio = "+bitmapRatio);
                }
                // 如果允许拉伸，裁剪在拉伸之前
                if(isTrim){
                    // Scaling x by 50/width and y by that times width/height makes a 50 by 50
                    // sample. The BitmapHelper results are scaled back by the full width or
                    // height, and only the resulting ratio is kept, so the rotate test sees the
                    // trimmed shape.
                    Matrix dmatrix = new Matrix();
                    int size = 50;
                    float dscale = ((float) size) / to.getWidth();
                    dmatrix.postScale(dscale, dscale*bitmapRatio);
                    Bitmap c = Bitmap.createBitmap(to, 0, 0, to.getWidth(), to.getHeight(), dmatrix, true);
                    int trimLeft = (int)(BitmapHelper.sizeTrimmableLeft(c) * to.getWidth());
                    int trimRight = (int)(BitmapHelper.sizeTrimmableRight(c) * to.getWidth());
                    int trimTop = (int)(BitmapHelper.sizeTrimmableTop(c) * to.getHeight());
                    int trimBottom = (int)(BitmapHelper.sizeTrimmableBottom(c) * to.getHeight());
                    c.recycle();
                    bitmapRatio=((float) (to.getWidth() - trimLeft - trimRight)) / (to.getHeight() - trimTop - trimBottom);
                }
                // Rotates by 90 degrees only when screen and picture disagree in orientation, such
                // as a 0.5625 screen with a 1.33 picture; the ratio is then recomputed from the
                // rotated bitmap.
                if (isRotate && ((screenRatio > 1 && bitmapRatio < 1) || screenRatio < 1 && bitmapRatio > 1) ) {
                    to = BitmapHelper.doRotate(to, 90f);
                    
                    bitmapRatio = ((float) to.getWidth()) / to.getHeight();
                }
              
                // Measures again on a 100 by 100 sample, gives each margin back 10 pixels and
                // clamps it at zero.
                if (isTrim ) {
                    Matrix dmatrix = new Matrix();
                    int size = 100;
                    float dscale = ((float) size) / to.getWidth();
                    dmatrix.postScale(dscale, dscale*to.getWidth()/to.getHeight());
                    Bitmap c = Bitmap.createBitmap(to, 0, 0, to.getWidth(), to.getHeight(), dmatrix, true);
                    int trimLeft = (int)(BitmapHelper.sizeTrimmableLeft(c) * to.getWidth());
                    trimLeft-=10;
                    int trimRight = (int)(BitmapHelper.sizeTrimmableRight(c) * to.getWidth());
                    trimRight-=10;
                    int trimTop = (int)(BitmapHelper.sizeTrimmableTop(c) * to.getHeight());
                    trimTop-=10;
                    int trimBottom = (int)(BitmapHelper.sizeTrimmableBottom(c) * to.getHeight());
                    trimBottom-=10;
                    c.recycle();
                    if ( trimLeft<0) {
                        trimLeft=0;
                    }
                    if ( trimRight<0) {
                        trimRight=0;
                    }
                    if ( trimTop<0) {
                        trimTop=0;
                    }
                    if ( trimBottom<0) {
                        trimBottom=0;
                    }
                    // Shrink the trim margins until the picture ratio matches the screen ratio
                    while ( true ) {
                        bitmapRatio=((float) (to.getWidth() - trimLeft - trimRight)) / (to.getHeight() - trimTop - trimBottom);
                        if ( trimLeft==0 && trimRight==0 && trimTop==0 && trimBottom==0) {
                            break;
                        }
                      if ( Math.abs(bitmapRatio - screenRatio)<0.01) {
                          break;
                      }
                        if (bitmapRatio < screenRatio) {
                            if ( trimLeft==0 && trimRight==0) {
                                break;
                            }
                            if ( trimLeft!=0) {
                                trimLeft--;
                            }
                            if ( trimRight!=0) {
                                trimRight--;
                            }
                        } else {
                            if ( trimTop==0 && trimBottom==0) {
                                break;
                            }
                            if ( trimTop!=0) {
                                trimTop--;
                            }
                            if ( trimBottom!=0) {
                                trimBottom--;
                            }
                        }
                    }
                    // The same margins are applied to from, so both layers stay aligned during a
                    // fade.
                    to = BitmapHelper.doTrim(to, trimLeft, trimRight, trimTop, trimBottom);
                    if ( from!=null) {
                        from = BitmapHelper.doTrim(from, trimLeft, trimRight, trimTop, trimBottom);
                    }
                }
                
                // Scales by the axis with the smaller gap. For a 1080 by 1920 screen and an 800 by
                // 1000 picture, the height gap of 920 is not below the width gap of 280. So the
                // scale is 1080/800 = 1.35, giving 1080 by 1350.
                if ( isStretch) {
                    Log.d(TAG, "pic dimensions: "+to.getWidth()+"x"+to.getHeight());
                    float scale;
                    if (virtualHeight - to.getHeight() < virtualWidth - to.getWidth()) {
                        scale = ((float) virtualHeight) / to.getHeight();
                        Log.d(TAG, "vertical scale: "+scale);
                    } else {
                        scale = ((float) virtualWidth) / to.getWidth();
                        Log.d(TAG, "horizontal scale: "+scale);
                    }
                    to = BitmapHelper.doScale(to, scale);
                    if ( from!=null) {
                        from = BitmapHelper.doScale(from, scale);
                    }
                }
                // Until the next showNewImage or bitmap, frames draw what this block prepared.
                imageIsSetup=true;
                setupBitmap = to;
                setupFrom = from;
                System.gc();
            }
            to = setupBitmap;
            from = from==null ? null : setupFrom;
            
            // Half the vertical overflow: a 2000 px high picture on a 1920 px screen gives 40,
            // cropping 40 px from top and bottom; the value is negative when the picture is
            // shorter than the screen.
            int halfHeightDifference = (to.getHeight() - virtualHeight) / 2;

            Rect window;
            // The source window starts at xPixelOffset plus half the excess width and spans
            // surfaceFrame.right pixels. For example, a 2400 px wide picture with a virtual width
            // of 2160 and an offset of 540 gives a left edge of 660.
            if (to.getWidth() >= virtualWidth && to.getHeight() >= virtualHeight) {
                int pictureHorizOffset = xPixelOffset
                        + (to.getWidth() - virtualWidth) / 2;
                window = new Rect(
                        pictureHorizOffset,
                        halfHeightDifference,
                        surfaceFrame.right + pictureHorizOffset,
                        to.getHeight() - halfHeightDifference);
            } else {
                // A null window draws the whole picture, moved the opposite way into the
                // destination. A 1000 px high picture on a 1920 px screen gives
                // halfHeightDifference -460, so it lands from 460 to 1460.
                int pictureHorizOffset = xPixelOffset
                        + (to.getWidth() - virtualWidth) / 2;
                window = null;
                dstWindow = new Rect(surfaceFrame);
                dstWindow.top = -halfHeightDifference;
                dstWindow.bottom = to.getHeight() - halfHeightDifference;
                dstWindow.left = -pictureHorizOffset;
                dstWindow.right = -pictureHorizOffset + to.getWidth();
            }
    
            Canvas c = null;
            try {
                // lockCanvas can return null while the surface is not ready, and then nothing is
                // drawn.
                c = holder.lockCanvas();
                if (c != null) {
                    if ( to!=null) {
                        // During a fade, the old picture is drawn first with lastImagePaint and
                        // the new one goes on top with imagePaint.
                        if (from!=null && !from.isRecycled()) {
                            c.drawBitmap(from, window,dstWindow,lastImagePaint);
                            c.drawBitmap(to, window, dstWindow,imagePaint);
                        } else if ( !to.isRecycled()) {
                            c.drawBitmap(to, window, dstWindow,imagePaint);
                        }
                    }
                }           
            } finally {
                // Posting sits in finally, so a locked canvas is always released even if drawing
                // throws.
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }
        }
        
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
        }
        
        /**
         * Does nothing while storage is unmounted. Otherwise it advances nextPosition around 0, 1,
         * 2 until a non-null image is found and clears imageIsSetup so the new picture is
         * prepared. It then starts the fade from alpha 0, or goes straight to MAIN for other
         * transitions. The painting thread calls it while already holding lock, which Java
         * monitors allow.
         */
        protected void showNewImage() {
          if (isMounted()) {
            synchronized (lock) {
                currentStage = STAGE_TRAN;
                try {
                    Bitmap b = null;
                    imageIsSetup=false;
                    while (b==null && isMounted()) {
                        // Wraps around the three positions; from 2 the next is 0. The loop also
                        // exits if storage is unmounted.
                        nextPosition = (nextPosition+1) % ImageList.TOTAL_IMAGS;
                        imageList.setCurrentPosition(nextPosition);
                        b = imageList.getCurrentBlurBitmap();                       
                    }
                    if (isMounted()) {
                        switch (transition) {
                        case 1:
                            currentAlpha=0;
                            fadeTransition();
                            break;
                        default:
                            currentStage = STAGE_MAIN;
                            timeStarted = systemTime();
                        }                    
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
          }
            
        }
        
        /**
         * Each call adds 20, capped at 255, and sets complementary alphas: 0, 20 and so on up to
         * 240, then 255. A fade from 0 therefore takes 13 calls, about 0.4 s at 33 ms per frame.
         */
        private void fadeTransition() {
            
            currentAlpha += 20;
            if (currentAlpha > 255) {
                currentAlpha = 255;
            }
            imagePaint.setAlpha(currentAlpha);
            lastImagePaint.setAlpha(255 - currentAlpha);

            // Without storage the fade is cut short: the old image is released and the new one is
            // shown at full opacity.
            if (currentStage == STAGE_NO_SD) {
                currentAlpha = 255;
                imageList.recyleLastBitmap();
                imagePaint.setAlpha(255);
                timeStarted = systemTime();
            } else if (currentAlpha >= 255) {
                currentStage = STAGE_MAIN;
                imageList.recyleLastBitmap();
                imagePaint.setAlpha(255);
                timeStarted = systemTime();
                circleX = circleRadius + randGen.nextInt(200);
                circleY = circleRadius + randGen.nextInt(200);
            }
        }

        /**
         * Clears the surface to black and centres the text in the cached surface frame.
         */
        private void drawTextHelper(String text ) {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                c = holder.lockCanvas();
                if (c != null) {
                    c.drawColor(Color.BLACK);
                    c.drawText(text, surfaceFrame.right / 2,surfaceFrame.bottom / 2, noImagesPaint);
                }           
            } finally {
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }
        }
        
        /**
         * Milliseconds from the monotonic nanoTime clock, so timing ignores wall-clock changes;
         * only differences between readings are meaningful.
         */
        private long systemTime() {
            return System.nanoTime() / 1000000;
        }
        
        /**
         * Reapplies every setting whatever key changed, and moves the stage only on a mount flip,
         * a blur change or a new current position.
         */
        public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String keyChanged) {
            boolean isNowMounted = sharedPrefs.getBoolean("isMounted", false);
            if ( isMounted!=isNowMounted ) {
                // 只有SD卡状态变化的时候才报警告
                isMounted = isNowMounted;
                Log.i(TAG, "SD card state is changed. ");
                if ( !isMounted ) {
                    currentStage = STAGE_NO_SD;
                    Log.i(TAG, "SD card is not mounted. ");
                } else {
                    currentStage = STAGE_MAIN;
                    Log.i(TAG, "SD card is mounted. ");
                }
            }
            
            timer = Integer.valueOf(sharedPrefs.getString("interval", "5000"));
            Log.i(TAG, "Setting property timer to " + timer);
            // A different blur value sends the loop through STAGE_SETTING_CHANGE, which reloads
            // the images with the new radius.
            int newBlurRadius = sharedPrefs.getInt("blur", blurRadius);
            if (blurRadius!=newBlurRadius) {
                Log.i(TAG, "Setting property blurRadius to " + newBlurRadius);
                blurRadius = newBlurRadius;
                if ( imageList!=null ) {
                    synchronized (lock) {
                        currentStage=STAGE_SETTING_CHANGE;
                    }
                }
            }
            if ( imageList!=null ) {
                int newCurrentPosition = sharedPrefs.getInt("currentposition", imageList.getCurrentPosition());
                if ( newCurrentPosition != imageList.getCurrentPosition()) {
                    // Set one before the target because showNewImage advances it first: a target
                    // of 0 gives 2, and a target of 2 gives 1.
                    nextPosition = (newCurrentPosition==0)?2:newCurrentPosition-1;    
                    Log.i(TAG, "Change the current position on prefs change to "+nextPosition);
                    showNewImage();
                }
            }
            circleRadius=sharedPrefs.getInt("roundSize", circleRadius);
            Log.i(TAG, "Setting property circleRadius to " + circleRadius);
            isRotate = sharedPrefs.getBoolean("rotate", false);            
            isScrolling = sharedPrefs.getBoolean("scrolling", true);
            isStretch = sharedPrefs.getBoolean("stretching", false);
            isTrim = sharedPrefs.getBoolean("trim", false);

            allowClickToChange = sharedPrefs.getBoolean("clickToChange", false);
            
            String state = Environment.getExternalStorageState();
            // Read-only storage also counts as available here, unlike in isMounted().
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                folder=new File(sharedPrefs.getString("folder", Environment.getExternalStorageDirectory().getAbsolutePath()+"/LayerWallpaper2"));
            } else  {
                folder = new File("/");
            }       
            
            // Any value other than 1 forces the incoming paint fully opaque, so images switch
            // without a fade.
            transition = Integer.valueOf(sharedPrefs.getString("transition", "1"));
            if (transition != 1) {
                imagePaint.setAlpha(255);
            }
        }
        
        public boolean allowClickToChange() {
            return allowClickToChange;
        }
        
    }
}
