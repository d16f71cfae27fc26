/*
 * Static helpers that load, downscale and compose Android bitmaps from files, URLs, drawables and
 * videos. The file loaders first read only the image bounds with inJustDecodeBounds, derive an
 * inSampleSize from them, then decode again, so a large image is not decoded at full size. The URL
 * loader sizes its decode against a target ImageView, whose size comes from a fallback chain of
 * measured size, layout params, reflected maximum and screen size. On failure the URL loader
 * returns the view's current drawable instead. Several loaders swallow exceptions and report
 * failure as null.
 */
package cn.allezo.meet.device.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BitmapUtil {
    /**
     * 加载本地图片
     * @param path
     * @return
     */
    public static Bitmap getDiskBitmap(String path) {
        // Stays null when the file is missing or cannot be decoded, or when the path is null,
        // because new File(null) throws and the exception is swallowed.
        Bitmap bitmap = null;
        try {
            if (new File(path).exists()) {
                bitmap = BitmapFactory.decodeFile(path);
            }
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * 根据view大小压缩获取更合适的图片，避免大图片导致内存崩溃
     * @param path
     * @param Maxwidth
     * @return
     */
    public static Bitmap decodeSampledBitmapFromResource(String path, int Maxwidth) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight without allocating pixels; the second
        // pass, with the flag cleared, decodes for real using the computed sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, Maxwidth);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 格式化图片大小
     * @param options
     * @param maxwidth
     * @return
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int maxwidth) {
        // Only width is checked, so height never limits the sample size. Example: outWidth 4000
        // and maxwidth 1080 give round(3.70) = 4, a quarter-width decode; widths at or below
        // maxwidth keep 1.
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (width > maxwidth) {
            final int widthRatio = Math.round((float) width / (float) maxwidth);
            inSampleSize = widthRatio;
        }
        return inSampleSize;
    }

    /**
     * 从网络加载图片，失败时返回ImageView当前的图片
     * @param urlString
     * @param imageView
     * @return
     */
    public static Bitmap getBitmapFromURL(String urlString, ImageView imageView) {
        // Declared outside the try so the finally block can close it on both success and failure.
        InputStream is = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
            is = new BufferedInputStream(conn.getInputStream());
            BitmapFactory.Options opts = new BitmapFactory.Options();
            ImageSize imageSize = getImageViewWidth(imageView);
            // The target size read from the ImageView goes to the three-argument overload, not to
            // the width-only version used for local files.
            opts.inSampleSize = calculateInSampleSize(opts, imageSize.width, imageSize.height);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
            conn.disconnect();
            return bitmap;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after a malformed URL or an I/O error. It falls back to the image the view
        // already shows, or to null if the view has no drawable. Other runtime exceptions are not
        // caught here.
        return drawableToBitmap(imageView.getDrawable());
    }

    /**
     * 根据ImageView获适当的压缩的宽和高
     *
     * @param imageView
     * @return
     */
    private static ImageSize getImageViewWidth(ImageView imageView)
    {
        ImageSize imageSize = new ImageSize();
        final DisplayMetrics displayMetrics = imageView.getContext()
                .getResources().getDisplayMetrics();
        // The view must already have layout params; null here would throw when they are read
        // below.
        final ViewGroup.LayoutParams params = imageView.getLayoutParams();


        // Each dimension tries, in order, the laid-out size (ignored for WRAP_CONTENT), the
        // layout-param size, the reflected maximum, then the screen size. Any value of zero or
        // less falls through, so MATCH_PARENT (-1) or an unmeasured view reaches the later
        // sources.
        int width = params.width == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageView.getWidth();
        if (width <= 0)
            width = params.width;
        if (width <= 0)
            width = getImageViewFieldValue(imageView, "mMaxWidth");
        if (width <= 0)
            width = displayMetrics.widthPixels;

        // Same chain as width. Example: a WRAP_CONTENT view with no maximum, on a screen 1920
        // pixels tall, gets 1920.
        int height = params.height == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageView.getHeight();
        if (height <= 0)
            height = params.height;
        if (height <= 0)
            height = getImageViewFieldValue(imageView, "mMaxHeight");
        if (height <= 0)
            height = displayMetrics.heightPixels;

        imageSize.width = width;
        imageSize.height = height;
        return imageSize;
    }

    /**
     * 将图片转化为bitmap
     * @param drawable
     * @return
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // Needs positive intrinsic sizes; drawables without one report -1, which createBitmap
        // rejects with an exception.
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Opaque drawables need no alpha channel, so they use RGB_565 at 2 bytes per pixel instead
        // of 4.
        Bitmap outBitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(outBitmap);
        // Bounds are set to the full bitmap before drawing so the drawable fills the canvas rather
        // than painting into whatever bounds it had before.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return outBitmap;
    }

    /**
     * 获取ImageView的宽和高
     *
     * @param object
     * @param fieldName
     * @return
     */
    private static int getImageViewFieldValue(Object object, String fieldName) {
        int value = 0;
        try {
            // Looks the field up only among those declared on ImageView itself, so fields of
            // subclasses are not searched.
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int fieldValue = (Integer) field.get(object);
            // Integer.MAX_VALUE counts as no maximum; it, non-positive values and any reflection
            // failure all return 0, which the caller reads as "try the next source".
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
                value = fieldValue;
                try {
                    Log.e("TAG", value + "");
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {

        }
        return value;
    }

    public static Bitmap createVideoThumbnail(Context ctx, Uri uri) {
        Bitmap bitmap = null;
        // Kept outside the try so the finally block can release the retriever whether or not the
        // frame grab succeeded.
        Object retriever = null;
        try {
            // The retriever class and its setDataSource, getFrameAtTime and release methods are
            // all reached through reflection, so this class has no compile-time reference to the
            // retriever.
            retriever = Class.forName
                    ("android.media.MediaMetadataRetriever").newInstance();
            Class.forName("android.media.MediaMetadataRetriever").getMethod
                    ("setDataSource", Context.class, Uri.class).invoke(retriever, ctx,
                            uri);
            bitmap = (Bitmap) Class.forName("android.media.MediaMetadataRetriever")
                    .getMethod("getFrameAtTime").invoke(retriever);
        } catch (Exception e) {
            // Any failure, including a missing class or a URI that cannot be read, is logged and
            // leaves bitmap null.
            e.printStackTrace();
        } finally {
            try {
                if (retriever != null) retriever.getClass().getMethod("release").invoke(retriever);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }




    /**
     * ThumbnailUtils 生成图片缩略图
     * path：图片路径。
     * width:宽。
     *
     * height：高。
     *
     * @param path
     * @param width
     * @param height
     * @return
     */
    public static Bitmap getImageThumbnail(String path, int width, int height) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        opts.inJustDecodeBounds = false;
        // Integer ratios of source size to target size; width and height must be positive, since
        // zero throws ArithmeticException here. The smaller ratio is used so the decode stays at
        // least target-sized on the tighter axis. Example: 4000x3000 to 200x200 gives 20 and 15,
        // so be = 15.
        int beWidth = opts.outWidth / width;
        int beHeight = opts.outHeight / height;
        int be = 1;
        if (beWidth < beHeight) {
            be = beWidth;
        } else {
            be = beHeight;
        }
        // A ratio of 0 means the source is smaller than the target on that axis; it is clamped to
        // 1 so the image is not downsampled.
        if (be <= 0) {
            be = 1;
        }
        opts.inSampleSize = be;
        // extractThumbnail scales and centre-crops to exactly width x height, and
        // OPTIONS_RECYCLE_INPUT frees the intermediate decoded bitmap.
        return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path, opts), width,
                height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    public static Bitmap bitmapCombine(Bitmap src_bm, int paddingLeftRight, int paddingTopDown, int bg_color) {
        if (src_bm == null) {
            return null;
        }

        final int src_width = src_bm.getWidth();
        final int src_height = src_bm.getHeight();
        // Example: a 100x50 source with paddings 10 and 5 gives a 120x60 result with the source
        // drawn at (10, 5).
        final int dst_width = src_width + paddingLeftRight * 2;
        final int dst_height = src_height + paddingTopDown * 2;

        // The centring term is always 0, because destination size minus source size equals twice
        // the padding, so each start offset is just the padding.
        final int src_start_x = (dst_width - src_width - paddingLeftRight * 2) / 2 + paddingLeftRight;
        final int src_start_y = (dst_height - src_height - paddingTopDown * 2) / 2 + paddingTopDown;

        final Bitmap dst_bm = Bitmap.createBitmap(dst_width, dst_height, Bitmap.Config.ARGB_8888);

        final Canvas result_canvas = new Canvas(dst_bm);

        Paint paint = new Paint();
        paint.setColor(bg_color);
        final Rect dst_rect = new Rect(0, 0, dst_width, dst_height);
        // The whole canvas is filled with bg_color first so the padding shows that colour; the
        // source is then drawn on top without a Paint.
        result_canvas.drawRect(dst_rect, paint);

        result_canvas.drawBitmap(src_bm, src_start_x, src_start_y, null);

        result_canvas.save();
        result_canvas.restore();

        return dst_bm;
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        return 0;
    }

    /**
     * Mutable width and height pair returned by getImageViewWidth.
     */
    private static class ImageSize
    {
        int width;
        int height;
    }

}
