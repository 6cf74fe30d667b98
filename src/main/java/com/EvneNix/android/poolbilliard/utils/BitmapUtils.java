/*
 * Decodes drawable resources into bitmaps of a requested size in two passes. decodeBounds reads
 * only the dimensions, calculateInSampleSize picks an integer subsampling factor from them, the
 * resource is decoded subsampled, and scaleBitmap stretches the result to the exact target with a
 * filtered matrix. Also reports the screen size class from the configuration and converts dp to
 * pixels using densityDpi / 160.
 */
package com.EvneNix.android.poolbilliard.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

public class BitmapUtils {

	/**
	 * Applies the same factor to width and height.
	 */
	public static Bitmap decodeScaledBitmap(final Resources res, 
			final int resId, float scale) {
		return decodeScaledBitmap(res, resId, scale, scale);
	}
	
    /**
     * The target size is the raw size times each factor, truncated: a 300×200 image at 0.5 and
     * 0.25 targets 150×50. The options object from decodeBounds is reused, so inJustDecodeBounds
     * must be cleared first; otherwise the decode returns no bitmap.
     */
    public static Bitmap decodeScaledBitmap(final Resources res, 
    		final int resId, float scaleX, float scaleY) {
    	//Decode image size only
		BitmapFactory.Options options = decodeBounds(res, resId);
	
        //Calculate desired bitmap size
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        int targetWidth = (int) (imageWidth*scaleX);
        int targetHeight = (int) (imageHeight*scaleY);
        
        //Set scale to decode the image
        options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);
        options.inJustDecodeBounds = false;
        
        return scaleBitmap(BitmapFactory.decodeResource(res, resId, options),
				targetWidth, targetHeight);
    }
    
    /**
     * Uses the same two-pass decode as decodeScaledBitmap but with absolute pixel targets.
     * scaleBitmap later rounds fractional targets up.
     */
    public static Bitmap decodeBitmapToSize(final Resources res, 
    		final int resId, 
    		float targetWidth, float targetHeight) {
    	//Decode image size only
		BitmapFactory.Options options = decodeBounds(res, resId);
	
        //Set scale to decode the image
        options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);
        options.inJustDecodeBounds = false;
        
        return scaleBitmap(BitmapFactory.decodeResource(res, resId, options), 
                targetWidth, targetHeight);
    }

	/**
	 * With inJustDecodeBounds set, decodeResource fills outWidth and outHeight without allocating
	 * pixels. The returned options keep the purgeable and input-shareable flags for the second
	 * decode.
	 */
	private static BitmapFactory.Options decodeBounds(final Resources res,
			final int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inInputShareable = true;
        options.inPurgeable = true;
        BitmapFactory.decodeResource(res, resId, options);
		return options;
	}

	/**
	 * Scale factors are computed against the decoded, already subsampled size, with the target
	 * rounded up; a 75-pixel-wide decode with target 150.4 gives 151/75. When createBitmap returns
	 * a different object, the source is recycled, since only the copy is returned. If createBitmap
	 * returns the same bitmap, or nothing usable, the decoded bitmap is returned instead.
	 */
	private static Bitmap scaleBitmap(Bitmap decodedBitmap,
			float targetWidth, float targetHeight) {
		int bitmapWidth = decodedBitmap.getWidth();
		int bitmapHeight = decodedBitmap.getHeight();
        
        float scaleWidth = ((float) Math.ceil(targetWidth)) / bitmapWidth;
        float scaleHeight = ((float) Math.ceil(targetHeight)) / bitmapHeight;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap scaledBitmap = Bitmap.createBitmap(decodedBitmap,
        		0, 0, bitmapWidth, bitmapHeight,
        		matrix,
        		true);
        if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
            if (!scaledBitmap.equals(decodedBitmap)) {
            	decodedBitmap.recycle();
            }
            return scaledBitmap;
        } else {
            return decodedBitmap;
        }
	}

	/**
	 * Takes the smaller of the floored height and width ratios, then halves it with a floor of 1,
	 * so the decode stays larger than the target for the final matrix scaling. For example,
	 * 1000×800 to 200×200 gives min(4, 5) = 4, halved to 2, decoding about 500×400.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, float targetWidth, float targetHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > targetHeight || width > targetWidth) {
            // Calculate ratios of height and width to requested height and width
            int ratio = (int) Math.min(Math.floor(height / targetHeight), Math.floor(width/targetWidth));

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = ratio;
        }

        // Halve the ratio and keep it at least 1.
        return Math.max(1, inSampleSize / 2);
    }
	
	/**
	 * An undefined size class counts as small. Any exception is logged and false is returned.
	 */
	public static boolean isSmallScreen() {
        boolean smallScreen = false;
        try {
            Context context = App.getAppContext();
            Configuration config = context.getResources().getConfiguration();
            smallScreen = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_UNDEFINED
                    || (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
        } catch (Throwable error) {
        	LogUtils.logErrorThrowable("", "error ", error);
        }
         
        return smallScreen;
    }

    /**
     * Unlike isSmallScreen, exceptions are swallowed without logging and yield false.
     */
    public static boolean isLargeScreen() {
        boolean largeScreen = false;
        try {
            final Context context = App.getAppContext();
            final Configuration config = context.getResources().getConfiguration();
            largeScreen = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
                    || (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 5;
        } catch (Exception error) {
        }
        return largeScreen;
    }
    
    /**
     * 160 dpi is the baseline where 1 dp equals 1 px; at 480 dpi, 10 dp gives 30 px. The result
     * truncates toward zero.
     */
    public static int dpToPx(double dp, DisplayMetrics displayMetrics) {
        return (int) (dp * (displayMetrics.densityDpi / 160.0));
    }

    public static int dpToPx(double dp) {
        return dpToPx(dp, App.getAppContext().getResources().getDisplayMetrics());
    }
    
    /**
     * Same conversion as dpToPx but keeps the fraction: 1.5 dp at 240 dpi gives 2.25 instead of 2.
     */
    public static float dpToPixelsFloat(double dp) {
        Resources r = App.getAppContext().getResources();
        return (float) (dp * (r.getDisplayMetrics().densityDpi / 160.0));
    }

}
