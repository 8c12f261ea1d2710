/*
 * Bitmap loading helpers: fetching from a URL, round-tripping through a JPEG temp file, and
 * sampled decoding from a file or a resource. Both getSuitableBitmap overloads decode twice. The
 * first pass reads only the bounds into the Options. calculateInSampleSize then turns those bounds
 * into a power-of-two factor, and the second pass decodes at that reduced size.
 */
package cn.j0.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.j0.config.Config;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Bitmap help tools
 */
public final class BitmapTools {

    /**
     * 根据URL获取图片
     *
     * @param imgUrl 图片url
     * @return 位图
     */
    public static Bitmap getBitmapFromURL(String imgUrl) {
        Bitmap bm = null;
        try {
            URL url = new URL(imgUrl);
            InputStream in = (InputStream) url.getContent();
            bm = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the URL is malformed, reading fails, or the stream is not a decodable image.
        return bm;
    }

    /**
     * 编码成JPEG
     *
     * @param context  activity上下文
     * @param bitmap   位图
     * @param quality  编码质量, 最大100
     */
    public static Bitmap getJPEG(Context context, Bitmap bitmap, int quality) {
        SDCard card = SDCard.getInstance(context);
        // A fixed file name, so every call overwrites the same file under the TShow Tmp directory
        // on external storage.
        String tmpFile = card.path() + Config.DATA_TMP_PATH + "temp.jpeg";

        try {
            FileOutputStream fos = new FileOutputStream(tmpFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            // quality runs 0 to 100; lower values mean stronger compression.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            bos.flush();
            bos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Targets are the source's own size, so sampling stays at 1 and the result is the
        // JPEG-decoded copy at full size.
        return getSuitableBitmap(tmpFile, bitmap.getWidth(), bitmap.getHeight());
    }

    public static Bitmap getSuitableBitmap(final String absolutePath,
                                           int targetWidth,
                                           int targetHeight) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(absolutePath, options);

        options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);

        // This must be reset, or the second decode would again return no bitmap.
        options.inJustDecodeBounds = false;

        try {
            FileInputStream fis = new FileInputStream(absolutePath);
            Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
            fis.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only after an IOException, and retries the decode through the path.
        return BitmapFactory.decodeFile(absolutePath, options);

    }

    public static Bitmap getSuitableBitmap(final Resources res,
                                           final int resId,
                                           int targetWidth,
                                           int targetHeight) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);

        options.inJustDecodeBounds = false;
        InputStream is = res.openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Doubles the factor while both halved dimensions still exceed the target, so neither side
     * drops below it. For a 4000x3000 source and a 1000x750 target, the halves are 2000x1500.
     * Factor 2 gives 1000, which is not above 1000, so the loop stops at 2 and decodes 2000x1500.
     * A failed bounds read leaves nonpositive dimensions and yields 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
        final int rawHeight = options.outHeight;
        final int rawWidth = options.outWidth;
        int inSampleSize = 1;

        if (rawHeight > height || rawWidth > width) {
            final int halfHeight = rawHeight / 2;
            final int halfWidth = rawWidth / 2;

            while ((halfHeight / inSampleSize) > height && (halfWidth / inSampleSize) > width) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
