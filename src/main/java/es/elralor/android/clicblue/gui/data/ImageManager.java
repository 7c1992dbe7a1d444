package es.elralor.android.clicblue.gui.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.gui.util.SharedImageCache;
import es.elralor.android.clicblue.lib.gifanimationdrawable.GifAnimationDrawable;
import es.elralor.android.clicblue.util.ManagerThread;
import es.elralor.android.clicblue.util.Toolbox;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;

/** Implements a basic image manager (cache) to load/save image files from different resource types. */
@SuppressLint({ "NewApi" }) 
public class ImageManager extends ManagerThread {
	
	// Constants -----------------------------------------------------------------------------------------------------
	
	private static final int DEFAULT_IMG_MAX_WIDTH = 640;								// Fallback max width when the screen size can't be read
	private static final int DEFAULT_IMG_MAX_HEIGHT = 400;							// Fallback max height when the screen size can't be read
	private static final String IMAGES_DIRECTORY_NAME = "images";
	private static final String DEFAULT_IMAGE_NAME = "default.img";
	private static final int THREAD_PRIORITY = 2;		
	private static final int DEFAULT_SCREEN_IMG_FACTOR = 4;									// Factor to divide screen width/height to use as max fixed image width/height
	private static final String MIME_TYPE_GIF = "image/gif";
	private static final boolean LOG_CACHE = false;														// Indicates if we should log (or not) cache reusage hit
	
	// Instance data --------------------------------------------------------------------------------------------------
	
	private static int mNumInstances = 0;																// Debug: Num of instances created by process
	private final String mImagePath;																						// The path where all images will be stored
	private boolean mExternalStorageAvailable = false;								// Will be true if external storage is available		
    private boolean mExternalStorageWriteable = false;								// Will be true if external storage can be written
    private int mDecodedImgMaxWidth = DEFAULT_IMG_MAX_WIDTH;						// Max image width for rendered images
    private int mDecodedImgMaxHeight = DEFAULT_IMG_MAX_HEIGHT;						// Max image height for rendered images
    
    private final SharedImageCache mCache;															// Cache for rendered images
    // Bound to the looper of the constructing thread, so the manager must be created on the UI
    // thread for the "UI thread" posts below to land there. Creating it on a thread without a
    // Looper makes the constructor throw.
    private final Handler mUiThreadHandler = new Handler();
    // Held weakly so the manager doesn't keep the context alive. After release, file and DB
    // methods return null or false.
    private final WeakReference<Context> mContext;
	
	// Enums ---------------------------------------------------------------------------------------------------------
	
	public enum ImageType {
		ALL,						// Used only when selecting all images stored in the file system from ALL kinds (e.g. erasing repository)	
		CHANNEL_LOGO,		
		EVENT_COVER,	
		VOD_COVER,
		COUPON_COVER,
		COUPON_CODE,
		BANNER,
		URL_EVENT_LOGO		// An image downloaded from a URL assigned to an event
	}
	
	// Constructor() ---------------------------------------------------------------------------------------
	
	public ImageManager(Context ctx) {
		// The static counter numbers each instance's thread, e.g. "ImageManager-1",
		// "ImageManager-2".
		super(ImageManager.class.getSimpleName() + "-" + (++mNumInstances), THREAD_PRIORITY);
		String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	// External storage mounted
	        mExternalStorageWriteable = true;
	        mExternalStorageAvailable = true;
	        Log.d(TAG, "External storage is mounted");
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // External storage mounted read-only
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	        Log.d(TAG, "External storage is read only");
	    } else {
	    	// Otherwise, we don't have external storage
	        mExternalStorageWriteable = mExternalStorageAvailable = false;
	        Log.d(TAG, "No external storage available");
	    }
	    // Must run after the storage state checks above, because getImagesPath picks the external
	    // or internal cache from those flags.
	    mImagePath = getImagesPath(ctx);
	    mContext = new WeakReference<Context>(ctx);
	    // Create and initialize the cache
	    mCache = new SharedImageCache();
	    // Calculate decoded image default/max dimensions
	    calculateDecodedImgMaxSize(ctx);
	    Log.d(TAG, "Image manager created from thread " + Thread.currentThread().getName());
	}
	
	private void calculateDecodedImgMaxSize(Context ctx) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		if (metrics.widthPixels > 0 && metrics.heightPixels > 0) {
			// Adjust by 10 the max width and height
			mDecodedImgMaxWidth = metrics.widthPixels / DEFAULT_SCREEN_IMG_FACTOR / 10 * 10;
			mDecodedImgMaxHeight = metrics.heightPixels / DEFAULT_SCREEN_IMG_FACTOR / 10 * 10;	
			Log.d(TAG, "Detected screen size: " + metrics.widthPixels + "x" + metrics.heightPixels + ". Calculated decoded img size: " + mDecodedImgMaxWidth + "x" + mDecodedImgMaxHeight);
		} else {
			// We can't read screen resolution and set sensible image limits, let the default preset fallback apply 
			Log.w(TAG, "WARNING: No screen dimensions could be read: " + metrics);
		}
	}
	
	// Clears the image cache
	public void clearCache(){
		mCache.clear();
	}
	
	// Public  ----------------------------------------------------------------------------------------------
	
	public File createImageFile(ImageType imageType, long imageId) {
		// URL_EVENT_LOGO IDs are URLs, not numbers; the String overload handles them.
		if (imageType==ImageType.URL_EVENT_LOGO) throw new RuntimeException("Cannot create image file of type " + imageType + " using this method");
		return createImageFile(imageType, Long.toString(imageId));
	}
	
	// Returns a File for the image type and ID
	public File createImageFile(ImageType imageType, String imageId) {
		File res = null;
		Context ctx = mContext.get();
		if (ctx != null) {
			try {
				// Catches what generateImageFilePath throws for a malformed URL and returns null
				// instead. Null is also returned once the context is released, even though the
				// path does not use it.
				res = new File(generateImageFilePath(imageType, imageId));
			} catch (Exception e) {
				Log.w(TAG, "Couldn't create file for image " + imageType + " with ID " + imageId, e);
			}
		} else {
			Log.e(TAG, "Context already released");
		}
		return res;
	}
	
	// Returns a String representing a file for the image type and ID
	public String generateImageFilePath(ImageType imageType, String imageId) {
		String res = null;
		String imageFileName = imageType.name() + "_";
		if (imageType!=ImageType.URL_EVENT_LOGO) {
			imageFileName += imageId;
		} else {
			// Only the URL path is kept and host and query are dropped, so URLs differing only
			// there map to the same file. A malformed URL makes URI.create throw
			// IllegalArgumentException.
			String remotePath = URI.create(imageId).getPath();
			if (!TextUtils.isEmpty(remotePath)) {
				imageFileName += Toolbox.urlEncode(remotePath);
			} else {
				Log.w(TAG, "Empty image remote path!");
				// The default name has no type prefix, so removeImageFiles deletes it only with
				// ImageType.ALL. Every URL with an empty path shares this one file.
				imageFileName = DEFAULT_IMAGE_NAME;	// Use the default file name instead
			}
		}
		if (imageFileName!=null) {
			res = mImagePath;
			// getImagesPath already ends the path with a separator; one is added only if missing.
			if (mImagePath.charAt(mImagePath.length()-1)!=File.separatorChar) res += File.separator;
			res += imageFileName;
		}
		return res;
	}
	
	// Remove all existing image files based on the specified ImageType (or all if it's the catch-all ImageType.ALL).
	public void removeImageFiles(ImageType type) {
		final String TYPE_PREFIX = type.name();
		File imagesDir = new File(mImagePath);
		int count = 0;
		// Precondition: the images directory exists and can be listed, as listFiles returns null
		// otherwise.
		for (File f : imagesDir.listFiles()) {
			// Matching is by name prefix, so no type name may be a prefix of another, or removing
			// one type would delete the other's files.
			if (type == ImageType.ALL || f.getName().startsWith(TYPE_PREFIX)) {
				if (f.delete()) {
					++count;
				} else {
					Log.e(TAG, "Couldn't delete file " + f.getAbsolutePath());
				}
			}
		}
		Log.d(TAG, "Deleted " + count + " image files");
	}
	
	// Internal  ----------------------------------------------------------------------------------------------
	
	// Get the dir where we will save all images (external cache if writable, internal cache otherwise)
	private String getImagesPath(Context ctx) {
		String path;
		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			path = ctx.getExternalCacheDir().getAbsolutePath();
		} else {
			// We use a "cache" directory internal for the target application (volatile)
			path = ctx.getCacheDir().getAbsolutePath();
		}
		path += File.separator + IMAGES_DIRECTORY_NAME + File.separator;
	    // If the dir does not exist yet, create it
	    if (new File(path).mkdirs()) {
	    	Log.d(TAG, "Directory created: " + path) ;
	    }
		return path;
	}
	
	// Save the file path to the DB, using the specific table
	public boolean storeImagePathInDb(ImageType type, long id, String filePath) {
		boolean res = false;
		Context ctx = mContext.get();
		if (ctx != null) {
			// Returns true only for types with a DB table; EVENT_COVER falls through to share the
			// event table.
			switch (type) {
			case CHANNEL_LOGO:
				DbManager.getChannelTable(ctx).insertLogoFile(id, filePath);
				res = true;
				break;
			case EVENT_COVER:
				// No break, both event image kinds are stored in the event table
			case URL_EVENT_LOGO:
				DbManager.getEventTable(ctx).insertLogoFile(id, filePath);
				res = true;
				break;
			case VOD_COVER:
				DbManager.getVodTable(ctx).insertLogoFile(id, filePath);
				res = true;
				break;
			case COUPON_COVER:
			case COUPON_CODE:
				// Coupon image resources are managed by the parser. Ignore:
				Log.e(TAG, "Coupon image resources are managed by the parser. Ignoring " + type.name());
				break;
			// ALL and BANNER end here and return false, like the coupon types.
			default:
				Log.e(TAG, "Unuspported image type: " + type.name());
				break;
			}
		} else {
			Log.e(TAG, "Cannot store path in DB, context released");
		}
		return res;
	}
	
	// Public  --------------------------------------------------------------
	
	// Sets the image at "imagePath" in "imgView" if it's cached. Otherwise, submits the loading task to the
	// manager thread, which decodes the file and sets the result in "imgView" from the UI thread.
	public void setOrLoadAsyncImage(String imagePath, final ImageView imgView, Integer maxWidth, Integer maxHeight, boolean cacheImage, ImageSetListener callback) {
		Bitmap bmp = null;	
		// Blocks the caller, which may be the UI thread, until mHandlerLock is notified. If
		// interrupted it carries on, and the null check below drops the task.
		if (mHandler == null) {
			Log.d(TAG, "Waiting handler to be ready...");
			try {
				synchronized(mHandlerLock) {
					while (mHandler == null) mHandlerLock.wait();
				}
				Log.d(TAG, "Handler ready");
			} catch (InterruptedException e) {
				Log.w(TAG, "Exception while waiting for handler", e);
			}
		}
		if (imagePath != null) {
			// The view tag holds the path it currently shows or is loading. A matching tag means
			// no work, and the callback then gets a null bitmap.
			if (!imagePath.equals(imgView.getTag())) {
				bmp = mCache.getImage(imagePath);
				if (Looper.myLooper()==Looper.getMainLooper()) {
					// On a cache miss this sets null, blanking a recycled view and claiming its
					// tag before the load ends, so a repeated call for the same path on the UI
					// thread doesn't enqueue a second task.
					imgView.setImageBitmap(bmp);
					imgView.setTag(imagePath);
				} else {
					// Not in the UI thread: post the view update to it
					final Bitmap bitmap = bmp;
					imgView.post(new Runnable() {
						@Override
						public void run() {
							imgView.setImageBitmap(bitmap);
							imgView.setTag(imagePath);
						}
					});
				}
			    if (bmp == null) {
			    	Log.d(TAG, "Enqueuing task to load image " + imagePath +" on view " + imgView);
			    	// Enqueue the task passing the dimensions...
			    	ImageLoaderRunnable runnableCmd;
			    	// Both limits must be given; if either is null the defaults computed at
			    	// construction apply.
			    	if (maxWidth != null && maxHeight != null) {
				    	runnableCmd = new ImageLoaderRunnable(imagePath, imgView, cacheImage, maxWidth, maxHeight);
			    	} else {
			    		// ... or use the default decoded image dimensions
			    		runnableCmd = new ImageLoaderRunnable(imagePath, imgView, cacheImage);
			    	}
			    	runnableCmd.setListener(callback);
			    	if (mHandler != null) {
			    		mHandler.post(runnableCmd);
			    	} else {
			    		Log.e(TAG, "ERROR: null hanlder");
			    	}
			    } else {
			    	// Cache hit: the callback runs right away on the caller's thread, which off
			    	// the UI thread is before the posted view update.
			    	if (callback != null) callback.onPostImageSet(imgView, bmp);
			    }
			} else {
				// Image is already set in target view
				if (callback != null) callback.onPostImageSet(imgView, bmp);
			}
		} else {
			// No image: clear the view
			imgView.setImageBitmap(null);
			imgView.setTag(null);
			if (callback != null) callback.onPostImageSet(imgView, bmp);
		}
	}
	
	// Alternative using the default decoded image dimensions
	public void setOrLoadAsyncImage(String imagePath, ImageView imgView, boolean cacheImage, ImageSetListener callback) {
		setOrLoadAsyncImage(imagePath, imgView, null, null, cacheImage, callback);
	}
	
	// Alternative without callback
	public void setOrLoadAsyncImage(String imagePath, ImageView imgView, boolean cacheImage) {
		setOrLoadAsyncImage(imagePath, imgView, cacheImage, null);
	}
	
	// Worker class  ---------------------------------------------------------------------
	
	// Load the content of a file (or try it), store in the cache, then post in the UI thread set it in the target view
	private class ImageLoaderRunnable implements Runnable {
		
		private String TAG = ImageLoaderRunnable.class.getSimpleName();
		private final String imagePath;
		private final WeakReference<ImageView> imgView;
		private final boolean cacheImage;
		private final int maxWidth;							// Max. image width for rendering  
		private final int maxHeight;						// Max. image height for rendering
		private ImageSetListener listener = null;			// Listener notified after the image is set
		
		ImageLoaderRunnable(String imagePath, ImageView imgView, boolean cacheImage, int maxWidth, int maxHeight) {
			this.imagePath = imagePath;
			this.imgView = new WeakReference<ImageView>(imgView);
			this.cacheImage = cacheImage;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
		}
		
		ImageLoaderRunnable(String imagePath, ImageView imgView, boolean cacheImage) {
			this(imagePath, imgView, cacheImage, mDecodedImgMaxWidth, mDecodedImgMaxHeight);
		}
		
		// Runnable  -----------------------------------------------------------------
		
		// Commands to perform the loading and decoding 
		@Override
		public void run() {
			Object image = null;
			try {
				Log.d(TAG, "Decoding image " + imagePath);
				// First decode bounds only to know the source image size so we can scale it
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Bounds-only decoding allocates no pixels. When the file can't be decoded the
				// MIME type stays null and the GIF path below is tried.
				options.inJustDecodeBounds  = true;
				BitmapFactory.decodeFile(imagePath, options);
				int imageHeight = options.outHeight;
				int imageWidth = options.outWidth;
				String imageType = options.outMimeType;
				ImageView v = imgView.get();
				if (v != null) {
					// GIFs are never resampled or cached.
					if (imageType != null && !MIME_TYPE_GIF.equals(imageType)) {
						// Calculate size so that decoded image yields results with sensible content/quality
						options.inSampleSize = calculateInSampleSize(imageWidth, imageHeight, maxWidth, maxHeight);	
						options.inJustDecodeBounds = false;
						Log.d(TAG, "Orig. image size: " + imageWidth + "x" + imageHeight + " (" + imageType + "), req size: " + maxWidth + "x" + maxHeight + ", factor: " + options.inSampleSize);
						Bitmap bmp = BitmapFactory.decodeFile(imagePath, options);

						if (bmp != null) {
							// If requested, cache it
							if (cacheImage) {
								mCache.cacheImage(imagePath, bmp);
								Log.d(TAG, "Image added to cache: " + imagePath);
							}
							image = bmp;
						} else {
							// Couldn't decode the bitmap from the file
							Log.w(TAG, "Couldn't decode " + imagePath);
						}	
					} else {
						// Unknown type or GIF: try to load it as animated GIF
						Log.d(TAG, "Detected image type: " + imageType + ". Trying animated GIF");
						image = new GifAnimationDrawable(v.getResources(), new File(imagePath), true); 
					}
				} else {
					// The ImageView reference is already disposed before decoding
					Log.w(TAG, "ImageView already disposed prior to decoding, noop");
				}
			} catch (OutOfMemoryError outOfMem) {
				Log.w(TAG, "ERROR: not enough memory to decode image file " + imagePath, outOfMem);
				// Drops every cached bitmap to free memory. The image stays null, so the view is
				// cleared.
				clearCache();
			} catch (Exception e) {
				Log.w(TAG, "ERROR: couldn't load image " + imagePath, e);
			}
			// Set the result into the target view in the UI thread
			setImageUiThread(image);
		}
		
		protected void setImageUiThread(final Object image) {
			final ImageView imgV = imgView.get();
			if (imgV != null) {
				Log.d(TAG, "Finished decoding " + imagePath + ", switching to UI thread");
				if (!mUiThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						// Read again because the view may be collected between posting and
						// running.
						ImageView v = imgView.get();
						// A view reassigned or cleared since the load began keeps what it shows now
						if (v != null && imagePath.equals(v.getTag())) {
							if (image != null) {
								Log.d(TAG, "Finished loading " + imagePath + ", setting image");
							} else {
								Log.w(TAG, "Couldn't load image " + imagePath + ", setting view to null");
							}
							if (image==null || (image instanceof Bitmap)) {
								Bitmap bmp = (Bitmap)image;
								v.setImageBitmap(bmp);
								v.setTag(imagePath);
								if (listener != null) listener.onPostImageSet(v, bmp);
							} else if (image instanceof GifAnimationDrawable) {
								Log.d(TAG, "Setting animated GIF drawable");
								GifAnimationDrawable animGif = ((GifAnimationDrawable)image);
								v.setImageDrawable(animGif);
								v.setTag(imagePath);
								// The restart flag makes the drawable behave as just made visible,
								// restarting its animation.
								animGif.setVisible(true, true);
								// Pass the first frame as bitmap to the listener
								if (listener != null) listener.onPostImageSet(v, ((BitmapDrawable)(animGif.getFrame(0))).getBitmap());
							}
						} else {
							// The ImageView reference is already disposed before setting the bitmap
							Log.w(TAG, "ImageView already disposed before setting content");
						}
					}
				})) {
					Log.w(TAG, "WARNING: post failed on image " + imagePath);
				}
			} else {
				Log.w(TAG, "ImageView already disposed after decoding");
			}
		}
		
		// Set a callback (overwriting any existing one)
		public void setListener(ImageSetListener callback) {
			this.listener = callback;
		}
		
		// Private ------------------------
		
		// Calculates the "inSampleSize" factor parameter.
		// @param reqWidth: The width we should enforce. If the image is bigger than that, re-sample it (reduce original size).
		// @param reqHeight: See reqWidth.
		private int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
			int inSampleSize = 1;
			// Zero or negative limits mean no scaling: factor 1 decodes at full size.
			if (reqWidth > 0 && reqHeight > 0) {
				if (height > reqHeight || width > reqWidth) {
				    final int halfHeight = height / 2;
				    final int halfWidth = width / 2;
				    // Keep doubling the sample size (power of two) while both halved dimensions still exceed the requested ones
				    while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				        inSampleSize *= 2;
				    }
				}
			} else {
				Log.w(TAG, "WARNING: Invalid requested dimensions when calculating sample size: " + reqWidth + ", " + reqHeight);
			}
		    return inSampleSize;
		}
	}
	
	// Listener  ---------------------------------------------------------------------
	
	// Callback to be notified when an image is set in a view
	public interface ImageSetListener {
		
		// Called after an image is set in the target ImageView
		// @param decoded: The bitmap set (or the first frame of an animated GIF), may be null
		void onPostImageSet(ImageView target, Bitmap decoded);
	}
}
