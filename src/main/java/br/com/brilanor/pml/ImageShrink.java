package br.com.brilanor.pml;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;

/*
 * Reduz uma foto para JPEG: decodifica com inSampleSize, ajusta ao lado
 * máximo, aplica a orientação do EXIF e achata a transparência sobre branco.
 */
final class ImageShrink {

    private ImageShrink() {
    }

    /** JPEG cabendo em {@code maxSide}, ou null se a imagem não decodifica ou a redução falha. */
    static byte[] shrink(File file, int maxSide, int quality) {
        Bitmap decoded = null;
        Bitmap out = null;
        try {
            String path = file.getAbsolutePath();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This pass reads only the dimensions and allocates no pixels. A zero or negative size
            // means the file did not decode.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

            BitmapFactory.Options dec = new BitmapFactory.Options();
            // A decode at reduced size limits memory use. fitSize then sets the exact final size.
            dec.inSampleSize = PmlPolicy.sampleSize(bounds.outWidth, bounds.outHeight, maxSide);
            decoded = BitmapFactory.decodeFile(path, dec);
            if (decoded == null) return null;

            int[] dim = PmlPolicy.fitSize(decoded.getWidth(), decoded.getHeight(), maxSide);
            Matrix m = new Matrix();
            // The factor comes from the width alone and is applied to both axes.
            float s = (float) dim[0] / decoded.getWidth();
            if (s != 1f) m.postScale(s, s);
            // Foto de celular vem rotacionada por FLAG do EXIF; o JPEG gerado
            // não leva o EXIF, então a rotação é aplicada aos pixels.
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: m.postRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: m.postRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: m.postRotate(270); break;
                // Orientation values not listed here, such as transpose, fall to default and are
                // left as they are.
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: m.postScale(1, -1); break;
                default: break;
            }
            // createBitmap can return decoded itself, which is why every recycle checks out !=
            // decoded.
            out = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), m, true);
            // JPEG não tem alfa: área transparente viraria preta.
            if (out.hasAlpha()) {
                Bitmap flat = Bitmap.createBitmap(out.getWidth(), out.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(flat);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(out, 0, 0, null);
                if (out != decoded) out.recycle();
                out = flat;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            out.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            return bos.toByteArray();
        } catch (Exception | OutOfMemoryError e) {
            return null;
        } finally {
            // Both bitmaps are recycled, and out is skipped when it is the same object as decoded,
            // so nothing is recycled twice.
            if (out != null && out != decoded) out.recycle();
            if (decoded != null) decoded.recycle();
        }
    }
}
