package com.veldato.controlmovil.geoposition.ui.custom_views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

import com.veldato.controlmovil.geoposition.R;

/**
 * Static helpers that convert dp sizes and build user flag bitmaps for the map markers.
 */
public class OsmMapUtils {

    public OsmMapUtils() {
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent Pixels equivalent to dp according to device
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline density, so 24 dp gives 24 px at 160 dpi and 72 px at 480 dpi.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Get the empty user flag bitmap with the first letter of the text drawn centered on it
     *
     * @param context Application Context
     * @param text    a text whose first letter is drawn on the icon
     * @return Icon Bitmap, or null if the background resource could not be decoded
     */
    public static Bitmap generateLetterIcon(Context context, String text) {
        Bitmap mBitmap;

        // decodeResource returns null when the drawable cannot be decoded, and the method then
        // returns null too.
        Bitmap mBackgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_user_flag_empty);

        if (mBackgroundBitmap != null) {
            // Bitmaps decoded from resources are immutable, so a mutable ARGB_8888 copy of the
            // same size is drawn onto instead.
            mBitmap = Bitmap.createBitmap(mBackgroundBitmap.getWidth(), mBackgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas mCanvas = new Canvas(mBitmap);
            Paint mPaint = new Paint();
            Rect mRect = new Rect(0, 0, mBackgroundBitmap.getWidth(), mBackgroundBitmap.getHeight());
            mCanvas.drawBitmap(mBackgroundBitmap, mRect, mRect, mPaint);

            // Only the first character is drawn, so text must be non-null and non-empty or
            // charAt(0) throws.
            text = text.charAt(0) + "";
            if (text != null) {
                Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
                mTextPaint.setTextSize(convertDpToPixel(24, context));
                mTextPaint.setTypeface(Typeface.DEFAULT);
                mTextPaint.setColor(ContextCompat.getColor(context, R.color.white));
                mTextPaint.setTextAlign(Paint.Align.CENTER);

                // Ascent is negative and descent positive, so subtracting their mean centers the
                // glyph vertically; with ascent -22 and descent 6 the baseline lands 8 px below
                // the middle.
                mCanvas.drawText(text, mCanvas.getWidth() / 2, (mCanvas.getHeight() / 2) - ((mTextPaint.descent() + mTextPaint.ascent()) / 2), mTextPaint);
            }
        } else {
            mBitmap = null;
        }
        return mBitmap;
    }

    /**
     * Get the default user flag icon as a bitmap
     *
     * @param context Application Context
     * @return Icon Bitmap, or null if the resource could not be decoded
     */
    public static Bitmap generateDefaultIcon(Context context) {
        Bitmap mBitmap;

        Bitmap mBackgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_user_flag);

        if (mBackgroundBitmap != null) {
            // Same mutable copy as in generateLetterIcon, with no letter on top.
            mBitmap = Bitmap.createBitmap(mBackgroundBitmap.getWidth(), mBackgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas mCanvas = new Canvas(mBitmap);
            Paint mPaint = new Paint();
            Rect mRect = new Rect(0, 0, mBackgroundBitmap.getWidth(), mBackgroundBitmap.getHeight());
            mCanvas.drawBitmap(mBackgroundBitmap, mRect, mRect, mPaint);
        } else {
            mBitmap = null;
        }
        return mBitmap;
    }
}
