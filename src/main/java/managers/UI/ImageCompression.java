/*
 * Shrinks images for storage and display. compressFile leaves files under 1 MiB alone; otherwise
 * it decodes a power-of-two subsample and writes it back over the file as a JPEG at quality 75.
 * getThumbnail decodes a content URI so its longer side lands near 500 pixels. Both read their
 * source twice: first with inJustDecodeBounds to learn the size without allocating pixels, then
 * for the real decode. Failures are printed and end in null or a partial result instead of an
 * exception.
 */
package managers.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ImageCompression {

    private static String TAG = ImageCompression.class.getName();

    public static File compressFile(File targetFile) {
        try {
            Log.d(TAG, "compressFile: " + targetFile.length());
            // 1024 * 1024 is 1,048,576 bytes; smaller files, and missing ones whose length reads
            // 0, come back as the same File untouched.
            if (targetFile.length() < 1024 * 1024 ) {
                Log.d(TAG, "compressFile not needed: " + targetFile.length());
                return targetFile;
            }
            int imageSampleSize = 1;
            int compressQuality = 75; // 0 - 100
            int scaleDivider = 6;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // This pass only fills outWidth and outHeight and allocates no pixels. They come out
            // divided by inSampleSize, so the loop below measures a sixth of the image.
            options.inJustDecodeBounds = true;
            options.inSampleSize = scaleDivider;
            InputStream streamTemp = new FileInputStream(targetFile);
            BitmapFactory.decodeStream(streamTemp, null, options);
            streamTemp.close();

            // Calculate inSampleSize
            while ((options.outWidth / imageSampleSize) / 2 >= compressQuality &&
                    (options.outHeight / imageSampleSize) / 2 >= compressQuality)
                imageSampleSize *= 2;

            // The loop above doubles the sample while both halved bounds stay at least 75. Bounds
            // of 1000x750 step through 2, 4 and 8, then stop at 8 because 1000/8/2 is 62. If the
            // bounds pass could not read the file, the bounds stay -1 and the sample stays 1.
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = imageSampleSize;

            streamTemp = new FileInputStream(targetFile);
            Bitmap bitmap = BitmapFactory.decodeStream(streamTemp, null, options2);
            streamTemp.close();

            // An undecodable file returns null before the source is opened for writing, so it is
            // left intact.
            if (bitmap == null) {
                return null;
            }
            targetFile.createNewFile();
            // The stream truncates the source, so the JPEG replaces the original bytes under the
            // same path.
            FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, fileOutputStream);
            } finally {
                fileOutputStream.close();
            }

            Log.d(TAG, "compressFile success: " + targetFile.length());

            return targetFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Rounds the ratio down to a power of two: 3.7 gives 2, 8.0 gives 8, and anything below 1
     * gives 1, since highestOneBit of 0 is 0.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio){
        int k = Integer.highestOneBit((int)Math.floor(ratio));
        if(k==0)
            return 1;
        else
            return k;
    }

    public static Bitmap getThumbnail(Uri uri, Context context) {
        Bitmap bmp = null;
        try {
            Log.d(TAG, "getThumbnail: " + uri);
            int targetWidth = 500;
            InputStream input = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
            onlyBoundsOptions.inJustDecodeBounds = true;
            onlyBoundsOptions.inDither = true;//optional
            onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
            BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
            input.close();
            if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) {
                return null;
            }

            int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

            // Both sizes are ints, so the division truncates: a 4032-pixel side gives 8 and a
            // 504-pixel thumbnail, while 1400 gives 2 and a 700-pixel one.
            double ratio = (originalSize > targetWidth) ? (originalSize / targetWidth) : 1.0;

            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
            bitmapOptions.inDither = true; //optional
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            input = context.getContentResolver().openInputStream(uri);
            bmp = BitmapFactory.decodeStream(input, null, bitmapOptions);
            input.close();
            Log.d(TAG, "getThumbnail success: " + bmp.getByteCount());
            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception: null if it came before decoding finished, or the
        // decoded bitmap if a later step threw.
        return bmp;
    }
}
