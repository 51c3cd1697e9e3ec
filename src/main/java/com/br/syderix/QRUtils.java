/*
 * Wraps the ZXing library for three jobs: sorting raw text into the app's record types, finding
 * and decoding barcodes in an Android Bitmap, and drawing a QR code with a round logo in its
 * centre. Both decoding paths copy the bitmap's ARGB pixels into a luminance source and binarize
 * it with HybridBinarizer. They then hand it to readers set up for every barcode format with
 * TRY_HARDER. create returns a mutable black-and-white bitmap at high error correction, which
 * suits addLogo because addLogo draws onto the bitmap it receives. The ZXing checked exceptions
 * caught here are printed and not rethrown, and decode, recognize and create return null when they
 * produce nothing.
 */
package com.br.syderix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import com.br.syderix.content.Record;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.multi.MultipleBarcodeReader;
import com.google.zxing.multi.qrcode.detector.MultiDetector;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.UnsupportedEncodingException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Common Utils to use qrcode
 */
public class QRUtils {

    private static final String TAG = L.toLogTag(QRUtils.class);

    /**
     * The logo box is the code bitmap's width and height divided by this, so a 500x500 code gets a
     * 100x100 box before any expectSize cap.
     */
    private static final int SCALE_FACTOR = 5;

    /**
     * this method will get the type of text, start with
     * <p>WIFI: wifi string.
     * <p>email address, tel, url, addressbook
     *
     * @param str string of the raw text
     * @return type of the text: 0 text, 1 url, 2 tel, 3 contact, 4 email, 5 wifi
     */
    public static int typeof(String str) {
        // Stays TEXT for plain text and for any parsed kind not checked below.
        int type = Record.Type.TEXT;

        try {
            // Wraps the string in a synthetic QR_CODE Result so ResultParser classifies it as it
            // would a scanned code; for example "WIFI:S:net;T:WPA;P:pw;;" parses to a
            // WifiParsedResult and yields WIFI.
            Result rawResult = new Result(str, str.getBytes("UTF-8"), null,
                    BarcodeFormat.QR_CODE);
            ParsedResult result = ResultParser.parseResult(rawResult);
            if (result instanceof WifiParsedResult) {
                type = Record.Type.WIFI;
            } else if (result instanceof EmailAddressParsedResult) {
                type = Record.Type.EMAIL;
            } else if (result instanceof TelParsedResult) {
                type = Record.Type.TEL;
            } else if (result instanceof URIParsedResult) {
                type = Record.Type.HTTP_URL;
            } else if(result instanceof  AddressBookParsedResult) {
                type = Record.Type.CONTACT;
            }

        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; type
            // would stay TEXT.
            e.printStackTrace();
        }

        return type;
    }

    /**
     * Finds every barcode of any format in the bitmap and returns their results, or null when none
     * is found. It reads the whole bitmap synchronously into width*height ints, e.g. 4,000,000
     * bytes for 1000x1000.
     */
    public static Result[] decode(Bitmap bitmap) {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.allOf(BarcodeFormat.class));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        MultiFormatReader multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);


        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // Stride equals width, so row r starts at index r*width in the packed ARGB array that
        // RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        // GenericMultipleBarcodeReader runs the single-code reader and then searches the regions
        // around each code it finds, so one image can yield several results.
        MultipleBarcodeReader multipleBarcodeReader = new GenericMultipleBarcodeReader(multiFormatReader);

        Result[] result = null;
        try {
            // NotFoundException means no code at all; result then stays null, so callers must
            // check before iterating.
            result = multipleBarcodeReader.decodeMultiple(binaryBitmap, hints);
        } catch (NotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }



    /**
     * Locates QR codes with the multi-code detector and returns their detector results (bit
     * matrices and corner points), or null when none is located; decoded text only goes to the
     * log.
     */
    public static DetectorResult[] recognize(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);


        LuminanceSource ls = new RGBLuminanceSource(width, height, pixels);

        BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(ls));

        Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS,
                EnumSet.allOf(BarcodeFormat.class));

        DetectorResult[] results = null;

        MultiFormatReader multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
        MultipleBarcodeReader multiFormatReaderAdapter = new GenericMultipleBarcodeReader(multiFormatReader);
        Result[] decodedOnly = null;
        try {
            // This full decode only feeds the debug log below; it does not affect the returned
            // array.
            decodedOnly = multiFormatReaderAdapter.decodeMultiple(bb);
        } catch (NotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "===>" + String.valueOf(decodedOnly));

        try {
            // MultiDetector searches the binarized matrix for QR finder patterns only, so other
            // formats found above never appear in the result.
            MultiDetector multiDetector = new MultiDetector(bb.getBlackMatrix());
            results = multiDetector.detectMulti(hints);
        } catch (NotFoundException e) {
            e.printStackTrace();
        }

        final Decoder decoder = new Decoder();
        if (results != null) {
            // The try wraps the whole loop, so the first code that fails with a format or checksum
            // error stops the logging of later codes; results is returned unchanged either way.
            try {
                for (DetectorResult res : results) {
                    DecoderResult result = decoder.decode(res.getBits(), hints);
                    Log.d(TAG, "decode an result: " + result.getText());
                }
            } catch (FormatException e) {
                e.printStackTrace();
                Log.w(TAG, "can not decode bitmatrix format error");
            } catch (ChecksumException e) {
                e.printStackTrace();
            }
        }

        return results;
    }

    /**
     * Encodes text as a QR code of the given pixel size, with UTF-8 declared as its character set,
     * and returns a mutable ARGB_8888 bitmap, or null when encoding throws WriterException.
     */
    public static Bitmap create(String text, int widthPixels, int heightPixels) {

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix matrix;
        Bitmap bitmap = null;
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // High error correction keeps the code readable under the logo that addLogo draws.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        try {
            matrix = writer.encode(text, BarcodeFormat.QR_CODE, widthPixels, heightPixels, hints);
            // A bitmap created from a size and config is mutable, which setPixel here and the
            // Canvas in addLogo both need.
            bitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
            // Set modules are opaque black and the rest opaque white.
            for(int x = 0; x < widthPixels; x++) {
                for(int y = 0; y < heightPixels ; y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
                }
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return bitmap;
    }


    public static Bitmap addLogo(Context context, Bitmap bmp, int id, int expectSize) {
        Bitmap source = BitmapFactory.decodeResource(context.getResources(), id);
        return addLogo(context, bmp, source, expectSize);
    }

    /**
     * Draws source as a circular logo centred on bmp over a disc in the primary color and returns
     * bmp itself. bmp must be mutable because a Canvas is built on it, and an expectSize of zero
     * or less leaves the one-fifth box uncapped.
     */
    public static Bitmap addLogo(Context context, Bitmap bmp, Bitmap source, int expectSize) {

        int logoWidth, logoHeight;

        // get logo width and height accorrding to the bitmap
        logoWidth = bmp.getWidth() / SCALE_FACTOR;
        logoHeight = bmp.getHeight() / SCALE_FACTOR;

        // adjust the max size if expectSize is set
        if(expectSize > 0 && (logoWidth > expectSize || logoHeight > expectSize)) {
            // Shrinks the box so its longer side equals expectSize and keeps its ratio: a 600x400
            // code gives 120x80, and expectSize 60 turns that into 60x40 (60*80/120, truncated).
            if(logoWidth >= logoHeight) {
                logoHeight = expectSize * logoHeight / logoWidth;
                logoWidth = expectSize;
            } else {
                logoWidth = expectSize * logoWidth / logoHeight;
                logoHeight = expectSize;
            }
        }

        int width = source.getWidth();
        int height = source.getHeight();
        int sw = Math.min(logoWidth, logoHeight);

        int shorterSide = Math.min(width, height);
        // Only downscales, to the side sw of the largest square that fits the box: a 300x200
        // source with sw 100 becomes 150x100. A source no larger than sw keeps its size, so the
        // logo can come out smaller than the box.
        if(shorterSide > sw) {
            if(width >= height) {
                width = sw * width / height;
                height = sw;
            } else {
                height = sw * height / width;
                width = sw;
            }
        }

        // scale source size
        source = Bitmap.createScaledBitmap(source, width, height, false);

        // crop to a square image
        if(width >= height) {
            // Keeps the centred square; the 150x100 example crops from x = 25 to a 100x100 square.
            source = Bitmap.createBitmap(source, (width - height)/2, 0, height, height);
        } else {
            source = Bitmap.createBitmap(source, 0, (height - width) / 2, width, width);
        }


        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        int left, top;

        // Centres the square, e.g. (500 - 100) / 2 = 200 for both offsets on a 500x500 code.
        left = (bmp.getWidth() - source.getWidth()) / 2;
        top = (bmp.getHeight() - source.getHeight()) / 2;

        // draw the background
        paint.setColor(context.getResources().getColor(R.color.colorPrimary));
        RectF rectF = new RectF(left, top, left + source.getWidth(), top + source.getHeight());
        // Radii of half the side turn the square into a circle; this disc shows through wherever
        // the logo is transparent.
        canvas.drawRoundRect(rectF, source.getWidth() / 2, source.getHeight() / 2, paint);

        // draw the logo
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        // The shader samples source from the canvas origin, so translating it by left and top
        // lines the logo's corner up with the rect, and the same rounded rect clips it to a
        // circle. The rect spans exactly one tile, so REPEAT never shows a second copy.
        Matrix matrix = new Matrix();
        matrix.postTranslate(left, top);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawRoundRect(rectF, source.getWidth() / 2, source.getHeight() / 2, paint);



        return bmp;
    }
}
