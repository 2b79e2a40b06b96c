/*
 * Renders a string as a black-and-white Bitmap with ZXing, either on the calling thread or on a
 * new thread that hands the result to a listener. One shared instance is made by createInstance
 * and read by getInstance, which returns null until createInstance has run. A failed encode yields
 * a null bitmap rather than an exception.
 */
package com.fendatro.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class QrCodeManager {
    private static QrCodeManager mInstance = null;

    public static void createInstance() {
        if (mInstance == null) {
            mInstance = new QrCodeManager();
        }
    }

    public static synchronized QrCodeManager getInstance() {
        return mInstance;
    }

    public interface OnQrCodeGenerateListener {
        void onCompleted(Bitmap bitmap);
    }

    public Bitmap generateBitmap(String contents, BarcodeFormat format, int width, int height) {
        MultiFormatWriter writer = new MultiFormatWriter();
        Bitmap bitmap = null;
        try {
            // Width and height are taken from the returned matrix rather than from the requested
            // size, since the encoder may produce a different size.
            BitMatrix result = writer.encode(contents, format, width, height);
            int pixelWidth = result.getWidth();
            int pixelHeight = result.getHeight();
            int[] pixels = new int[pixelWidth * pixelHeight];
            for (int y = 0; y < pixelHeight; y++) {
                // Pixels are stored row by row, so row y starts at y * pixelWidth; for a 200-wide
                // matrix, row 3 starts at index 600.
                int offset = y * pixelWidth;
                for (int x = 0; x < pixelWidth; x++) {
                    pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            bitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, pixelWidth, 0, 0, pixelWidth, pixelHeight);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public void generateBitmapAsync(final String contents, final BarcodeFormat format, final int width, final int height, final OnQrCodeGenerateListener listener) {
        Runnable generator = new Runnable() {
            @Override
            public void run() {
                // This runs on the new thread, so the listener is also called there and must post
                // any UI work itself; it may receive null if encoding failed.
                Bitmap result = generateBitmap(contents, format, width, height);
                if (listener != null) {
                    listener.onCompleted(result);
                }
            }
        };
        new Thread(generator).start();
    }
}
