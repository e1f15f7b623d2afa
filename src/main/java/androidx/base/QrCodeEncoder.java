/*
 * Renders text as a black-and-white ARGB QR bitmap. ZXing's QRCodeWriter encodes the text as UTF-8
 * with the given quiet-zone margin, and the resulting bit matrix is copied into a pixel array.
 */
package androidx.base;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/** 二维码生成。 */
public final class QrCodeEncoder {
    /** 生成 width×height 的黑白二维码，margin 为静区格数。 */
    public static Bitmap encode(int width, int height, int margin, String text) throws Exception {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, margin);
        // Passing width and height makes the matrix already scaled to the bitmap size, so each bit
        // maps to one pixel.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major index. For example, with width 200, point (3, 1) lands at 203. Set
                // modules are opaque black and the rest opaque white.
                pixels[y * width + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
        return bmp;
    }
}
