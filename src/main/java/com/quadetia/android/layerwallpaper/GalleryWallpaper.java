/*
 * Runs a live wallpaper that shows images from an ImageList and moves through them on a timer,
 * with an optional alpha fade between images. The service builds one shared ImageList, and each
 * engine registers for preference changes. Each engine owns a painting thread that loops while the
 * wallpaper is visible. On every frame, a stage value decides whether that thread shows a loading
 * message, keeps the current image, fades to the next one, or falls back when external storage is
 * unmounted. Stage changes and image list edits are guarded by a shared lock object, which the
 * background loader threads and the preview callbacks also take. The painting thread starts in
 * onCreate, is woken or parked by the surface and visibility callbacks, and ends with the surface;
 * a new surface starts a new one.
 */
package com.quadetia.android.layerwallpaper;

import android.app.Activity;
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
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.quadetia.android.layerwallpaper.settings.Settings;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * Service whose fields (screen size, image list, paints, decode options) are shared by every
 * engine it creates.
 */
public class GalleryWallpaper extends WallpaperService {
	/**
	 * Set in the constructor, so getInstance returns the most recently constructed service, or
	 * null before one exists.
	 */
	private static GalleryWallpaper instance;
    private int screenWidth;
    private int screenHeight;
    private ImageList imageList = null;
	
    /**
     * Overwritten in onCreateEngine, so it holds only the most recently created engine.
     */
    public static PreviewChangeListener listener = null;
    
    /**
     * The bitmap options we'll reuse for loading/scaling.
     */
    private final BitmapFactory.Options options = new BitmapFactory.Options();
    
    /**
     * The bitmap options we'll reuse for loading/scaling.
     */
    private final BitmapFactory.Options optionsScale = new BitmapFactory.Options();
    
    /**
     * Paint to draw the message text at the center of the screen.
     */
    private final Paint noImagesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Paint that takes alpha into account, to let us fade the last
     * image when changing to the next one.
     */
    private final Paint imagePaint ;
    /**
     * Starts fully transparent; a fade moves alpha from this paint to imagePaint, and wherever
     * both are set the two alphas sum to 255.
     */
    private final Paint lastImagePaint;
    
    /**
     * The ImageList is built in onCreate from the value set in the constructor; later preference
     * changes in an engine reassign this field.
     */
    private File folder = null;
    
    public static final String SHARED_PREFS_NAME="com.quadetia.android.layerwallpaper";

	public GalleryWallpaper() {
		instance = this;
		
		imagePaint = new Paint();
		imagePaint.setAlpha(255);
		lastImagePaint = new Paint();
		lastImagePaint.setAlpha(0);
		
		// One 16 KB scratch buffer is shared by both option sets.
		options.inTempStorage = new byte[16 * 1024];
		optionsScale.inTempStorage = options.inTempStorage;
		// An inSampleSize of 4 decodes at a quarter of each dimension, so a 2000x1600 file becomes
		// 500x400.
		optionsScale.inSampleSize = 4;
		noImagesPaint.setTextAlign(Paint.Align.CENTER);
		noImagesPaint.setColor(Color.GRAY);
		noImagesPaint.setTextSize(50);
		
		this.folder = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), "LayerManager2");
	}

	public ImageList getImageList() {
		return imageList;
	}

	public void setImageList(ImageList imageList) {
		this.imageList = imageList;
	}
	
	public final static GalleryWallpaper getInstance() {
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
    
    /**
     * The same preferences file the engines register on, opened private to the app.
     */
    public SharedPreferences getSharedPreference() {
        return getSharedPreferences(SHARED_PREFS_NAME, Activity.MODE_PRIVATE);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Builds the image list once per service; every engine draws from this one instance.
		imageList = new ImageList( folder.getAbsolutePath(), this.getAssets(), 50, getSharedPreference() );
		// Position 1 is the first image selected.
		imageList.setCurrentPosition(1);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if( imageList != null ) {
			// Keeps whatever recycleAllResources returns, so afterwards the field holds that
			// method's result.
			imageList = imageList.recycleAllResources();
		}
		Log.i(  GalleryEngine.TAG, "GalleryWallpaper onDestroy");
	}

	public static boolean isMounted() {
		// True only for the fully mounted state; read-only mounts count as unmounted here, unlike
		// the folder choice in onSharedPreferenceChanged.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public WallpaperService.Engine onCreateEngine() {
		GalleryEngine engine = new GalleryEngine();
		listener = engine;
		return engine;
	}

	/**
	 * Engine that loads preferences, reacts to offset, surface and visibility changes, and owns
	 * the painting thread that steps through the stages.
	 */
	public class GalleryEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener, PreviewChangeListener {

		/**
		 * Stage values read by the render loop each frame; STAGE_NO_SD is forced whenever storage
		 * is unmounted and left again once it returns.
		 */
		private static final int STAGE_TRAN = 2;
		private static final int STAGE_MAIN = 1;
		private static final int STAGE_INIT = 0;
		private static final int STAGE_NO_SD = 3;
		private static final int STAGE_SETTING_CHANGE = 4;
		public static final String TAG = "GalleryEngine";

		private final Random randGen = new Random();
		/**
		 * Captured once when the engine is built and reused for every later draw and text message.
		 */
		private Rect surfaceFrame = getSurfaceHolder().getSurfaceFrame();
		/**
		 * Milliseconds an image stays on screen before the next transition, read from the
		 * "interval" preference.
		 */
		private long timer = 5000;
		/**
		 * Start time in systemTime milliseconds; it is reset when an image is fully shown, when a
		 * loader finishes and whenever the painting thread wakes.
		 */
		private long timeStarted = 0;
		private boolean isRotate = false;
		private boolean isScrolling = true;
		private boolean isStretch = false;
		private boolean isTrim = false;
		private boolean allowClickToChange = false;
		private int transition = 1;

		private int desiredMinimumWidth;
		private boolean imageIsSetup = false;
		/**
		 * The bitmap that drawBitmap last prepared and what the trim, rotate and stretch steps
		 * made of it and of the outgoing bitmap, drawn on every later frame.
		 */
		private Bitmap setupSource = null;
		private Bitmap setupBitmap = null;
		private Bitmap setupFrom = null;
		private int currentStage = STAGE_INIT;
		private LiveWallpaperPainting painting = null;
		/**
		 * Zero-length array used only as a monitor object; it guards stage changes and image list
		 * access from loader threads, the render loop and the preview callbacks.
		 */
		private int[] lock = new int[0];
		private boolean isMounted;
		private Thread loadingThread = null;
		private int blurRadius = 2;
		private int circleRadius = 64;
		private int moveDirectionX = 1;
		private int moveDirectionY = 1;
		private int circleX = -1;
		private int circleY = -1;
		private float xOffset;
		private float xOffsetStep;
		private int xPixelOffset;
		/**
		 * Holds the position before the one to show next, because showNewImage increments it
		 * before use.
		 */
		private int nextPosition = imageList.getCurrentPosition();
		
		public GalleryEngine() {
			// Passing a null key loads every preference once, so the fields hold their stored
			// values before any draw. The painting thread is only created here; it starts in
			// onCreate.
			Settings.listener = this;
			this.allowClickToChange = false;
			this.currentAlpha = 0;
			SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
                                                           Activity.MODE_PRIVATE);
			prefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(prefs, null);
			setTouchEventsEnabled(true);
			doubleTapDetector = new GestureDetector(new DoubleTapGestureListener(this));
            getScreenSize();
            
            painting = new LiveWallpaperPainting(getApplicationContext());
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			Log.i(TAG, "onSurfaceCreated");
		    // Wakes the painting thread now that there is a surface to lock; a thread that ended
		    // with an earlier surface is replaced by a new one.
		    if (!painting.isAlive()) {
		        painting = new LiveWallpaperPainting(getApplicationContext());
		        painting.start();
		    }
		    painting.resumePainting();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			Log.i(TAG, "onSurfaceDestroyed");
		    // Stopping ends the thread after its current pass; the join waits at most one second
		    // for that, so nothing draws on the surface once it is gone.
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
			// The negated pixel offset is stored because drawBitmap adds it to the picture offset.
			// Any change also snaps alpha to full, so a running fade shows as complete while the
			// user scrolls.
			if( this.xPixelOffset != -1* xPixelOffset 
					|| this.xOffset != xOffset || this.xOffsetStep != xOffsetStep ) {
				this.xPixelOffset = -1* xPixelOffset;
				this.xOffset = xOffset;
				this.xOffsetStep = xOffsetStep;
				currentAlpha = 255 ;
				imagePaint.setAlpha( currentAlpha );
				lastImagePaint.setAlpha( 255 - currentAlpha);
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			Log.i(TAG, "onDestroy");
			getSharedPreference().unregisterOnSharedPreferenceChangeListener(this);
			painting.stopPainting();
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			Log.i(TAG, "onCreate");
			desiredMinimumWidth = getDesiredMinimumWidth();
			// The thread starts paused and waits until onSurfaceCreated or a visibility change
			// resumes it.
			painting.pausePainting();
			painting.start();
		}

		@Override
		public void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {
			super.onDesiredSizeChanged(desiredWidth, desiredHeight);
			Log.v(TAG, "onDesiredSizeChanged");
			getScreenSize();
			// Replaces the width read in onCreate; with scrolling off, drawBitmap uses screenWidth
			// instead.
			desiredMinimumWidth = desiredWidth;
		}
		
		/**
		 * Render thread: the run flag keeps its loop going and the wait flag parks it on its own
		 * monitor.
		 */
		public class LiveWallpaperPainting extends Thread {
			private boolean run;

			private boolean wait;

			private Context context;

			private int width;
			private int height;

			private boolean start;

			private float rotate = -1;
			/**
			 * Target frame period in milliseconds, about 30 frames per second.
			 */
			private int minFrameMillis = 33;
			private long previousTime;
			private long currentTime;

			private LiveWallpaperPainting(Context context) {
				super();
				this.context = context;
				this.wait = true;
			}

			public void start() {
			    // Thread.start throws if called twice, so the start flag makes repeated calls do
			    // nothing.
			    if(!start) {
			        super.start();
			        start = true;
			    }
			}

			/**
			 * Only sets the flag; the loop sees it at the top of its next pass and then blocks in
			 * wait.
			 */
			public void pausePainting() {
			    wait = true;
			    synchronized (this) {
			        notify();
			    }
			    Log.i(TAG, getName()+" - pausePainting");
			}

			public void resumePainting() {
			    // notifyAll wakes the thread parked in wait so it re-checks the flag.
			    wait = false;
			    synchronized (this) {
			    	notifyAll();
			    }
			    Log.i(TAG, getName()+" - resumePainting");
			}

			public void stopPainting() {
			    // Ends the outer loop at its next check, after the current pass; a parked thread
			    // wakes and leaves its wait loop for it.
			    run = false;
			    synchronized (this) {
			        notifyAll();
			    }
			    Log.i(TAG, getName()+" - stopPainting");
			}

			public void run() {
			    try {
			        run = true;
			        
			        while (run) {

			            // Each wakeup resets timeStarted, so the current image gets a full
			            // interval again. A stage left at STAGE_TRAN is finished at once with full
			            // alpha.
			            synchronized (this) {
			                while (wait && run) {
			                	try {
			                			wait();
			                			Log.i(TAG, getName()+" - wake from sleep");
			                			timeStarted = systemTime();
			                			//Restore the current display if needed
			                			if( currentStage == STAGE_TRAN ) {
			                				currentStage = STAGE_MAIN;
					                		currentAlpha = 255;
					                		imagePaint.setAlpha(currentAlpha);
					                		lastImagePaint.setAlpha(255-currentAlpha);
			                			}
			                	} catch (Exception e) {
			                	}
			                }
			            }

			            try {
				            // The whole stage step runs under the lock, so it never overlaps a
				            // loader thread or an image list edit.
				            synchronized (lock) {
					            //SD card is removed
					            if (!isMounted()) {
					                currentStage = STAGE_NO_SD;
					            } else if (currentStage == STAGE_NO_SD) {
					                currentStage = STAGE_MAIN;
					            }
					            
					            switch( currentStage ) {
					            
					            case STAGE_SETTING_CHANGE:
					            	// Shows the loading text and starts one loader; the null check
					            	// stops later frames from starting another while it runs.
					            	drawTextHelper(getText(R.string.wallpaper_is_loading).toString());
					            	if ( loadingThread == null) {
					                    loadingThread = new Thread(new Runnable() {
					                        public void run() {
					                            try {
					                                synchronized (lock) {
					                					Log.i(TAG, getName()+" - loadingThread get the lock");
					                                    // Applies the new blur radius, rebuilds the default
					                                    // bitmap with true, then loads the current image.
					                                    // STAGE_MAIN is set afterwards even if an
					                                    // IOException was thrown, unless another blur
					                                    // value came meanwhile.
					                                    imageList.setBlurRadius(blurRadius);
					                                    imageList.syncDefaultBitmap(true);
					                                    imageList.getCurrentBitmap();
					                                }
					                            } catch (IOException e) {
					                                e.printStackTrace();
					                            }
					                            // Set under the lock after loading, so the render
					                            // loop switches to showing the image on its next
					                            // pass; a newer blur value keeps the settings stage
					                            // and loads the images again.
					                            synchronized (lock) {
					                                if (imageList.getBlurRadius() == blurRadius) currentStage = STAGE_MAIN;
					                            }
					                            timeStarted = systemTime();
					                            loadingThread = null;
					                        }
					                    });
					                    loadingThread.setName("LoaderSetting");
					                    loadingThread.start();
					                }
					
					                break;
					            case STAGE_INIT:
					                drawTextHelper(getText(R.string.wallpaper_is_loading).toString());
					                // Same as the settings stage but passes false to
					                // syncDefaultBitmap; it runs on the first frames after the
					                // engine starts.
					                if ( loadingThread == null) {
					                    loadingThread = new Thread(new Runnable() {
					                        public void run() {
					                            try {
					                                synchronized (lock) {
					                					Log.i(TAG, getName()+" - loadingThread get the lock");
					                                    imageList.setBlurRadius(blurRadius);
					                                    imageList.syncDefaultBitmap(false);
					                                    imageList.getCurrentBitmap();
					                                }
					                            } catch (IOException e) {
					                                e.printStackTrace();
					                            }
					                            synchronized (lock) {
					                                if (imageList.getBlurRadius() == blurRadius) currentStage = STAGE_MAIN;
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
					            	// Restores full alpha in case a transition ended below it.
					            	if( imagePaint.getAlpha() < 255 ) {
					            		imagePaint.setAlpha(255);
					            	}

					            	// With a timer of 5000 and an image shown at time 10000,
					            	// frames up to 14999 just redraw it; at 15000 the stage
					            	// becomes STAGE_TRAN and the next image is chosen.
					            	if ((systemTime() - timeStarted) < timer) {
					                    drawBitmap(null, imageList.getCurrentBlurBitmap());
					                } else {
						                currentStage = STAGE_TRAN;
					                    showNewImage();
					                }
					                break;
					
					            case STAGE_TRAN:
					                // Raises alpha one step before drawing, so the first
					                // transition frame already has alpha 20; the outgoing
					                // image is drawn beneath.
					                fadeTransition();
					                drawBitmap(imageList.getLastBlurBitmap(), imageList.getCurrentBlurBitmap());
					                break;
					
					            case STAGE_NO_SD:
					            	imagePaint.setAlpha(255);
					            	// Without storage, the last blurred image stays on screen; if
					            	// there is none, the static default bitmap is used; if that is
					            	// missing too, a text message is shown.
					            	Bitmap bitmap = imageList.getCurrentBlurBitmap();
					            	if( bitmap == null ) {
						            	bitmap	= ImageList.defaultBitmap;
						            	if( bitmap == null ) {
								            drawTextHelper(getString(R.string.sd_card_not_available));
						            	} else {
						            		drawBitmap(null, bitmap);
						            	}
					            	} else {
						                drawBitmap(null, imageList.getCurrentBlurBitmap());
					            	}
					                break;
					            }
				            }
				            // previousTime and currentTime are read back to back, so elapseMillis
				            // is about zero and every pass sleeps close to minFrameMillis, 33 ms.
				            previousTime = System.currentTimeMillis();

				            currentTime = System.currentTimeMillis();
				            long elapseMillis = currentTime - previousTime;
				            if (minFrameMillis - elapseMillis > 0) {
				                Thread.sleep(minFrameMillis - elapseMillis);
				            }
			
				            currentTime = System.currentTimeMillis();
				            Thread.yield();
			            } catch (Throwable e) {
			            	e.printStackTrace();
			            }
			        }
			        Log.i(TAG, getName()+" - run end");
			    } catch (Exception e) {
			        e.printStackTrace();
			    }
			}
			
			/**
			 * Stores the size and wakes the thread; a paused thread resets timeStarted and waits
			 * again, because wait stays set.
			 */
			public void setSurfaceSize(int width, int height) {
			    this.width = width;
			    this.height = height;
			    synchronized (this) {
			    	notify();
			    }
			    Log.i(TAG, getName()+" - setSurfaceSize");
			}

		}

		private void getScreenSize() {
			// Reads the default display's pixel metrics; the method ends with screenWidth and
			// screenHeight holding the metrics' width and height.
			DisplayMetrics metrics = new DisplayMetrics();
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			display.getMetrics(metrics);
	        if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
	            screenWidth = metrics.heightPixels;
	            screenHeight = metrics.widthPixels;
	        }
			screenHeight = metrics.heightPixels;
			screenWidth = metrics.widthPixels;
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			Log.i(TAG, "onVisibilityChanged");
            getScreenSize();
		    // While hidden, the painting thread parks and draws nothing until the wallpaper is
		    // shown again.
		    if (visible) {
		        painting.resumePainting();
		    } else {
		        painting.pausePainting();
		    }
		}
		
		@Override
		public void onPreviewChange(PreviewChangeEvent event) {
		}

		@Override
		public void onImageDelete(int position) {
			// Edits take the lock so they never run while a frame or a loader is using the list.
			synchronized (lock) {
				imageList.deleteBitmap(position);
			}
		}

		@Override
		public void onImageReplace(int position, String newpath) {
			synchronized (lock) {
				imageList.replaceBitmap(position, newpath);
			}
		}

		@Override
		public void onImageReset(int position) {
			synchronized (lock) {
				imageList.resetBitmap(position);
			}
		}

		/**
		 * On the first call after a new image, imageIsSetup is false and the optional trim, rotate
		 * and stretch steps run; later calls for the same bitmap draw their result. Only the fade
		 * passes the outgoing image as from; the other calls pass null, so only to is drawn.
		 */
		private void drawBitmap(Bitmap from, Bitmap to) {
		    if (to == null) {
		    	Log.d(TAG, "to == null!");
		        return;
		    }
		    
		    if (to.isRecycled()) {
		    	Log.d(TAG, "to is recycled!");
		        return;
		    }
		    
		    SurfaceHolder holder = this.getSurfaceHolder();
		    // Starts from the launcher's desired width, which can exceed the screen so
		    // xPixelOffset can pan across it.
		    int virtualWidth = desiredMinimumWidth;

		    if (surfaceFrame == null) {
		    	Log.d(TAG, "surfaceFrame == null!");
		    }

		    Rect dstWindow = surfaceFrame;

		    if (!isScrolling) {
		        virtualWidth = screenWidth;
		        xPixelOffset = 0;
		    }
		    // A zero width would make screenRatio zero below, so nothing is drawn until a width is
		    // known.
		    if (virtualWidth == 0) {
		    	Log.d(TAG, "virtualWidth == 0 !!");
		        return;
		    }
		    int virtualHeight = screenHeight;

		    if (!imageIsSetup || to != setupSource) {
		        setupSource = to;
		        System.gc();

		        // A 960x800 area gives 1.2 and a 600x900 bitmap gives about 0.67, so their
		        // orientations differ.
		        float screenRatio = (float) virtualWidth / virtualHeight;
		        float bitmapRatio = (float) to.getWidth() / to.getHeight();
		        if (Log.isLoggable(TAG, Log.DEBUG)) {
		            Log.d(TAG, "virtualWidth = " + virtualWidth
		                    + " virtualHeight = " + virtualHeight
		                    + " screenRatio = " + screenRatio);
		            Log.d(TAG, "b.getWidth() = " + to.getWidth()
		                    + " b.getHeight() = " + to.getHeight()
		                    + " bitmapRatio = " + bitmapRatio);
		        }
		        
				//------------ trimming ------------
		        if (isTrim) {
		    		Matrix dmatrix = new Matrix();
		        	
			        //scale a small copy of the bitmap to measure its trimmable borders
			    	int downScaleRes = 50;	//width of the scaled copy
			    	// The y factor is multiplied by the aspect ratio so the copy is square: a
			    	// 1000x500 bitmap with ratio 2 gets factors 0.05 and 0.1, giving a 50x50 copy.
			    	float dscale = (float) downScaleRes / to.getWidth();
			    	dmatrix.postScale(dscale, dscale * bitmapRatio);
			    	Bitmap c = Bitmap.createBitmap( to, 0, 0, to.getWidth(), to.getHeight(), dmatrix, true);
			    	
			    	// Each BitmapHelper result is multiplied by the full width or height to get
			    	// pixels; this first pass only feeds the ratio used in the rotation test.
			    	int trimLeft = (int) (to.getWidth() * BitmapHelper.sizeTrimmableLeft(c));
			    	int trimRight = (int) (to.getWidth() * BitmapHelper.sizeTrimmableRight(c));
			    	int trimTop = (int) (to.getHeight() * BitmapHelper.sizeTrimmableTop(c));
			    	int trimBottom = (int) (to.getHeight() * BitmapHelper.sizeTrimmableBottom(c));
			    	
			    	c.recycle();
			    	c = null;
			    	bitmapRatio = (float) (to.getWidth()-trimLeft-trimRight) / (to.getHeight()-trimTop-trimBottom);
		        }
		        
		        // If the image's orientation (portrait/landscape) differs
		        // from the screen's, rotate the image.
		        if (isRotate
		                && (((screenRatio > 1.0f) && (bitmapRatio < 1.0f))
		                        || ((screenRatio < 1.0f) && (bitmapRatio > 1.0f)))) {
		            // Rotating by 90 degrees swaps width and height, so the ratio is recomputed;
		            // 0.67 becomes 1.5.
		            to = BitmapHelper.doRotate(to, 90);
		            bitmapRatio = (float) to.getWidth() / to.getHeight();
		        }

		        //------------ trimming ------------
		        if (isTrim) {

		    		Matrix dmatrix = new Matrix();
		        	
			        //scale a small copy of the bitmap to measure its trimmable borders
			    	int res = 100;	//width of the scaled copy
			    	// A second, finer measurement on a square 100-pixel copy of the possibly
			    	// rotated image.
			    	float dscale = (float) res / to.getWidth();
			    	
			    	dmatrix.postScale(dscale, dscale * to.getWidth() / to.getHeight());

			    	Bitmap c = Bitmap.createBitmap( to, 0, 0, to.getWidth(), to.getHeight(), dmatrix, true);
			    	
			    	// Each trim is reduced by 10 pixels and then clamped at zero, which leaves a
			    	// margin around the detected border.
			    	int trimLeft = (int) (to.getWidth() * BitmapHelper.sizeTrimmableLeft(c))-10;
			    	int trimRight = (int) (to.getWidth() * BitmapHelper.sizeTrimmableRight(c))-10;
			    	int trimTop = (int) (to.getHeight() * BitmapHelper.sizeTrimmableTop(c))-10;
			    	int trimBottom = (int) (to.getHeight() * BitmapHelper.sizeTrimmableBottom(c))-10;
			    	
			    	c.recycle();
			    	c = null;

			    	if (trimLeft<0)		trimLeft=0;
			    	if (trimRight<0)	trimRight=0;
			    	if (trimTop<0)		trimTop=0;
			    	if (trimBottom<0)	trimBottom=0;

			    	//shrink the trims step by step until the ratio matches the screen
			    	bitmapRatio = (float) (to.getWidth()-trimLeft-trimRight) / (to.getHeight()-trimTop-trimBottom);
			    	// Each pass gives back one pixel on both sides of the axis that is too short.
			    	// It stops when the ratio is within 0.01 of the screen's or that axis has no
			    	// trim left. For example, with a screen ratio of 1.2 and a trimmed 600x600
			    	// area (ratio 1.0), trimLeft and trimRight shrink, widening the kept area.
			    	while (	(trimLeft != 0 || trimRight != 0 || trimTop != 0 || trimBottom != 0) 
			    			&& 	Math.abs(screenRatio - bitmapRatio) >= 0.01 ) {
			    		
			    		if (bitmapRatio < screenRatio) {	//trim horizontally
			    			if ((trimLeft ==0) && (trimRight == 0)) break;
			    			if (trimLeft !=0)	trimLeft--;
			    			if (trimRight !=0)	trimRight--;
			    		}
			    		else {
			    			if ((trimTop ==0) && (trimBottom == 0)) break;
			    			if (trimTop !=0)	trimTop--;
			    			if (trimBottom !=0)	trimBottom--;
			    		}
				    	bitmapRatio = (float) (to.getWidth()-trimLeft-trimRight) / (to.getHeight()-trimTop-trimBottom);

			    	}
			    	
			        // from is trimmed by the same margins so both bitmaps stay aligned.
			        to = BitmapHelper.doTrim(to, trimLeft, trimRight, trimTop, trimBottom);
			        if(from != null)
			            from = BitmapHelper.doTrim(from, trimLeft, trimRight, trimTop, trimBottom);
		        }
		        //------------ end trimming ------------

		        if (isStretch) {
		            Log.d(TAG, "pic dimensions: "+to.getWidth()+"x"+to.getHeight());

		        	float scale;
		        	// Scales along the axis with the smaller shortfall. A 960x800 area and a
		        	// 600x600 bitmap have shortfalls of 200 and 360, so the scale is 800/600,
		        	// about 1.33, giving 800x800.
		        	if (virtualHeight - to.getHeight() < virtualWidth - to.getWidth()) {
			        	//scale by height
			        	scale = (float) virtualHeight / to.getHeight();
			        	Log.d(TAG, "vertical scale: "+scale);
		        	}
		        	else {
			        	//by width
			        	scale = (float) virtualWidth / to.getWidth();
			        	Log.d(TAG, "horizontal scale: "+scale);
		        	}

		            to = BitmapHelper.doScale(to, scale);
		            if(from != null)
		                from = BitmapHelper.doScale(from, scale);
		        }
		        
		        // Keeps the steps above from running again until showNewImage clears the flag or
		        // another bitmap comes.
		        imageIsSetup = true;
		        setupBitmap = to;
		        setupFrom = from;
		        System.gc();
		    }
		    to = setupBitmap;
		    from = from == null ? null : setupFrom;

		    // Half the height difference; it is negative when the image is shorter than the
		    // screen, so an 800-tall image on a 1000-tall screen gives -100.
		    int verticalPan = (to.getHeight() - virtualHeight) / 2;
            Rect srcWindow = null;

		    // A large enough image is cropped: the source window starts half the extra width in,
		    // shifted by the pan offset, and is as wide as the surface frame. A smaller image is
		    // drawn whole into a destination rect moved by the same offsets; the example above
		    // gives top 100 and bottom 900.
		    if (to.getWidth() >= virtualWidth && to.getHeight() >= virtualHeight) {
		        int pictureHorizOffset = xPixelOffset + (to.getWidth() - virtualWidth)/2;
		        srcWindow = new Rect(pictureHorizOffset, verticalPan,
		                             surfaceFrame.right + pictureHorizOffset, to.getHeight() - verticalPan);
		    } else {
		        int pictureHorizOffset = xPixelOffset + (to.getWidth() - virtualWidth)/2;
		        dstWindow = new Rect(surfaceFrame);
		        dstWindow.top = -verticalPan;
		        dstWindow.bottom = to.getHeight() - verticalPan;
		        dstWindow.left = -pictureHorizOffset;
		        dstWindow.right = -pictureHorizOffset + to.getWidth();
		    }
		    
		    // lockCanvas may return null when the surface is not ready; unlockCanvasAndPost runs
		    // in finally so a locked canvas is posted even after an exception.
		    Canvas c = null;
		    try {
		        c = holder.lockCanvas();
		        if (c != null && to != null ) {
		            if( from != null && !from.isRecycled() ) {
		            	// The outgoing image is drawn first with the complementary alpha, so the
		            	// new one fades in on top.
		            	c.drawBitmap(from, srcWindow, dstWindow, lastImagePaint);
		            	c.drawBitmap(to, srcWindow, dstWindow, imagePaint);
		            } else {
			            if( !to.isRecycled() ) {
	                        c.drawBitmap(to, srcWindow, dstWindow, imagePaint);
			            }
		            }
		        }
		    } finally {
		        if (c != null) {
		            holder.unlockCanvasAndPost(c);
		        }
		    }
		}
		
		/**
		 * Alpha of the incoming image during a fade, from 0 to 255.
		 */
		private int currentAlpha ;
		private final GestureDetector doubleTapDetector;

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			// The superclass handles the event first; the detector then passes gestures to
			// DoubleTapGestureListener.
			doubleTapDetector.onTouchEvent(event);
		}

		/**
		 * Handle switching to a different image.
		 */
		protected void showNewImage() {
			// Does nothing without storage. Under the lock it clears imageIsSetup and steps
			// nextPosition until the list yields a blurred bitmap.
			if( isMounted() ) {
				synchronized( lock ) {
					currentStage = STAGE_TRAN;
					try {
						imageIsSetup = false;
						
						//Find a valid blurbitmap
						Bitmap currentBlurBitmap = null;
						while( currentBlurBitmap == null && isMounted() ) {
							// Cycles through three positions, with 2 wrapping to 0; the loop
							// repeats while no bitmap is found and storage stays mounted.
							nextPosition = (++nextPosition)%ImageList.TOTAL_IMAGS;
							imageList.setCurrentPosition(nextPosition);
							currentBlurBitmap = imageList.getCurrentBlurBitmap();
						}
			
						//show the blurbitmap
						if( isMounted() ) {
							// Transition 1 fades in from alpha 0 over the following frames; any
							// other value shows the new image at once in STAGE_MAIN.
							switch (transition) {
							case 1:
								currentAlpha = 0;
								break;
							default:
								currentStage = STAGE_MAIN;
								timeStarted = systemTime();
								break;
							}
						}
					} catch( Throwable e ) {
						e.printStackTrace();
					}
				}
			}
		}

		private void fadeTransition() {
			// Steps of 20 reach 255 after 13 frames (260, clamped), about 430 ms at the 33 ms
			// frame pace.
			currentAlpha += 20;
			if (currentAlpha > 255) currentAlpha = 255;
			imagePaint.setAlpha(currentAlpha);
			lastImagePaint.setAlpha(255-currentAlpha);
			
			// If storage is unmounted mid-fade, the fade ends at full alpha and the outgoing
			// bitmap is released.
			if (currentStage == STAGE_NO_SD) {
				// If the sdcard's unmounted during transition
				// stay on this image
				currentAlpha = 255;
				imagePaint.setAlpha(currentAlpha);
				lastImagePaint.setAlpha(255-currentAlpha);
				imageList.recyleLastBitmap();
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
		 * The paint's center alignment makes the x coordinate the middle of the text.
		 */
		private void drawTextHelper(String line) {
			SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					c.drawColor(Color.BLACK);
					
					//draw the given message at the center of the surface
					c.drawText(line, surfaceFrame.right / 2,
							   surfaceFrame.bottom / 2, noImagesPaint);
	            }
			} finally {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}
		}

		private long systemTime() {
			// Milliseconds from the monotonic nanosecond clock, so wall-clock changes do not shift
			// the timer.
			return System.nanoTime() / 1000000;
		}

		public void onSharedPreferenceChanged(final SharedPreferences sharedPrefs,
				final String keyChanged) {
			// Reads the stored mount flag rather than the live storage state; the stage moves only
			// when that flag changes.
			boolean isNowMounted = sharedPrefs.getBoolean("isMounted", false);
			if( isMounted != isNowMounted ) {
				isMounted = isNowMounted;
				Log.i(TAG, "SD card state is changed. ");
			    if( !isMounted ) {
			        currentStage = STAGE_NO_SD;
					Log.i(TAG, "SD card is not mounted. ");
			    } else {
			    	currentStage = STAGE_MAIN;
					Log.i(TAG, "SD card is mounted. ");
			    }
			}
			// The interval is stored as a string; a non-numeric value makes Integer.valueOf throw
			// NumberFormatException.
			timer = Integer.valueOf( sharedPrefs.getString("interval", "5000")).intValue();
			Log.i(TAG, "Setting property timer to "+timer);
			
			// A changed blur radius sends the render loop to STAGE_SETTING_CHANGE, which reloads
			// the images with the new radius.
			int newBlurRadius = sharedPrefs.getInt("blur", blurRadius);
			if( blurRadius != newBlurRadius) {
				Log.i(TAG, "Setting property blurRadius to "+newBlurRadius);
				blurRadius = newBlurRadius;
			    if( imageList != null ) {
			    	synchronized (lock) {
			    		currentStage = STAGE_SETTING_CHANGE;
			    	}
			    }
			}
			
			if( imageList != null ) {
				int newCurrentPosition = sharedPrefs.getInt("currentposition", 
						imageList.getCurrentPosition());
				// nextPosition is set one behind the target because showNewImage increments before
				// use: target 0 sets 2, which wraps to 0, and target 2 sets 1, which becomes 2.
				if( newCurrentPosition != imageList.getCurrentPosition() ) {
					timeStarted = systemTime();
					if( newCurrentPosition == 0 ) {
						nextPosition = 2;
					} else {
						nextPosition = newCurrentPosition-1;
					}
					Log.i(TAG, "Change the current position on prefs change to "+nextPosition);
					showNewImage();
				}
			}

			circleRadius = sharedPrefs.getInt("roundSize", circleRadius);
			Log.i(TAG, "Setting property circleRadius to "+circleRadius);
			isRotate = sharedPrefs.getBoolean("rotate", false);
			isScrolling = sharedPrefs.getBoolean("scrolling", true);
            isStretch = sharedPrefs.getBoolean("stretching", false);
			isTrim = sharedPrefs.getBoolean("trim", false);
            allowClickToChange = sharedPrefs.getBoolean("clickToChange", false);
            
			String state = Environment.getExternalStorageState();
			// Read-only mounts also allow the preferred folder; otherwise the root path is used.
			if( Environment.MEDIA_MOUNTED.equals(state) 
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
				folder = new File(sharedPrefs.getString("folder",
						Environment.getExternalStorageDirectory()
						.getAbsolutePath()+"/LayerWallpaper2"));
			} else {
				folder = new File("/");
			}
			// A non-numeric "transition" value throws NumberFormatException here.
			transition = Integer.valueOf(sharedPrefs.getString("transition", "1"));
			
		    // Without a fade, new images are drawn at full alpha from the start.
		    if( transition != 1 ) {
		    	imagePaint.setAlpha(255);
		    }
		}

        /**
         * Current clickToChange preference value, refreshed on every preference change.
         */
        public boolean allowClickToChange() {
            return allowClickToChange;
        }
	
	}

}
