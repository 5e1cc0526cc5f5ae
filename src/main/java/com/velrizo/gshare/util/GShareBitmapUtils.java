/*
 * Turns bitmaps into JPEG bytes, shrinks them under a byte limit by lowering the quality and then
 * halving the size, and writes them to files. The single-argument bitmap2Bytes and saveBitmapFile
 * always use quality 100.
 */
package com.velrizo.gshare.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具：JPEG编码、按体积压缩、保存为文件。图片可为空（如未设置缩略图），此时不编码也不保存。
 */
public class GShareBitmapUtils {

    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        return bitmap2Bytes(bitmap, 100);
    }

    /**
     * JPEG bytes at the given quality (0 to 100), or null for a null bitmap.
     */
    public static byte[] bitmap2Bytes(Bitmap bitmap, int nQuality) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, nQuality, outStream);
        return outStream.toByteArray();
    }

    /**
     * JPEG bytes of at most nMaxLen bytes: the quality steps down from 100 by 10, and when even
     * quality 10 is too large the bitmap is halved and tried again.
     */
    public static byte[] compressBitmap(Bitmap bitmap, int nMaxLen) {
        // Starts at full quality, so a bitmap that already fits is returned unchanged in quality.
        byte[] data = bitmap2Bytes(bitmap, 100);
        // Tries qualities 90, 80, … down to 10; once 10 is tried the next step reaches 0 and the
        // loop ends.
        for (int nQuality = 90; data.length > nMaxLen && nQuality > 0; nQuality -= 10) {
            data = bitmap2Bytes(bitmap, nQuality);
        }
        // For example, a 400×300 image still too large at quality 10 is scaled to 200×150 and
        // tried again from quality 100. Once a side reaches 1 pixel no more halving happens, and
        // the result can then exceed nMaxLen.
        if (data.length > nMaxLen && bitmap.getWidth() > 1 && bitmap.getHeight() > 1) {
            Bitmap halfBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
            data = compressBitmap(halfBitmap, nMaxLen);
            // Only the scaled copy made here is recycled; the caller's bitmap is left as it was.
            halfBitmap.recycle();
        }
        return data;
    }

    public static byte[] compressBitmap(byte[] data, int nMaxLen) {
        // Decodes the bytes into a bitmap first, then goes through the same steps as the bitmap
        // version.
        return compressBitmap(BitmapFactory.decodeByteArray(data, 0, data.length), nMaxLen);
    }

    /**
     * Writes the bitmap as a JPEG file at strFilePath; a write failure is only logged.
     */
    public static void saveBitmapFile(Bitmap bitmap, String strFilePath) {
        // A null bitmap gives null bytes, so no file is created.
        byte[] data = bitmap2Bytes(bitmap);
        if (data == null) {
            return;
        }
        try (FileOutputStream outStream = new FileOutputStream(strFilePath)) {
            outStream.write(data);
        } catch (IOException e) {
            GShareBaseUtility.doLogger("save bitmap file failed. Exception message is : " + e.getMessage());
        }
    }
}
