/*
 * Lets the user pick an image from the gallery and turns it into JPEG bytes no larger than
 * MAX_IMAGE_FILE_SIZE, delivered once to a callback as FileData. One static instance is made by
 * initialize with the activity and dropped by destroy. request stores the callback, waits for the
 * activity's permission check, then starts a chooser with RequestCode.PICKUP_IMAGE, and the
 * activity must pass its result to handleActivityResult. The chosen image is read fully into
 * memory, a matrix scales it so its shorter side is 512 pixels and applies its EXIF orientation,
 * and it is compressed at JPEG_QUALITY, with the scale halved on each pass until the size fits.
 */
package net.selsatec.app01.client.core;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;

import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.selsatec.app01.client.activity.MainActivity;
import net.selsatec.app01.client.connection.FileData;

/**
 * 画像を一覧から選択する画面を制御する。
 */
public class ImagePickupManager {
    private static final String TAG = ImagePickupManager.class.getSimpleName();

    /**
     * Quality used for every compression pass; only the scale changes between passes.
     */
    public static final int JPEG_QUALITY = 90;
    /**
     * 500 × 1024 = 512000 bytes, the largest JPEG output accepted.
     */
    public static final long MAX_IMAGE_FILE_SIZE = 1024 * 500L;

    private static ImagePickupManager instance;

    /** アクティビティ */
    private MainActivity activity;

    /** 撮影した画像を保存するファイル */
    private Uri mPictureUri;

    /** 実行時コールバック */
    private ValueCallback<FileData> mCallback;


    /**
     * インスタンス取得する
     */
    public static ImagePickupManager getInstance() {
        return instance;
    }

    /**
     * 初期化処理
     * @param activity
     */
    public static void initialize(MainActivity activity) {
        // Each call replaces the previous instance. getInstance returns null before initialize and
        // after destroy.
        instance = new ImagePickupManager();
        instance.activity = activity;
    }

    /**
     * 破棄処理
     */
    public static void destroy() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * 一覧から画像を選択する
     */
    public void request(ValueCallback<FileData> callback) {
        // Only one callback is held, so a second request before a result replaces the first.
        mCallback = callback;
        // パーミッションチェック
        activity.checkCameraPermission(new ValueCallback<Void>() {
            @Override
            public void onReceiveValue(Void aVoid) {
                // ギャラリーのインテント
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryIntent.setType("image/*");
                Intent chooserIntent = Intent.createChooser(galleryIntent, "写真を選択してください");
                // The result comes back through the activity, which must hand it to
                // handleActivityResult for this code to be handled.
                activity.startActivityForResult(chooserIntent, RequestCode.PICKUP_IMAGE);
            }
        });
    }


    /**
     * Returns true for every PICKUP_IMAGE result, even cancelled ones, so the caller knows not to
     * process it further.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RequestCode.PICKUP_IMAGE) {
            return false;
        }
        // 導線追加用
        ApplicationFunc.doSendDevTrace(resultCode);

        // 画像選択に成功した場合
        if (resultCode == Activity.RESULT_OK) {
            handleResultOK(data);
        }

        // 画像選択をキャンセルした場合は保存したファイルを削除
        if (resultCode != Activity.RESULT_OK && mPictureUri != null) {
            activity.getContentResolver().delete(mPictureUri, null, null);
        }

        // Cleared after each handled result so a later result does not fall back to this Uri.
        mPictureUri = null;
        return true;
    }

    /**
     * 画像選択に成功した場合
     * @param data
     */
    private void handleResultOK(Intent data) {
        ApplicationFunc.doSendDevTrace(data);
        Uri uri;
        // A result with no Intent falls back to mPictureUri, which may also be null, in which case
        // nothing is delivered.
        if(data == null){
            //カメラから取得した場合はこっちに飛んでくる
            uri = mPictureUri;
        }else{
            // ギャラリーから取得した場合はこっちに飛んでくる
            uri = data.getData();
        }

        if(uri != null) {
            ApplicationFunc.doSendDevTrace(uri);
            try {
                byte[] bytes = fixImageData(uri);
                // A null array means JPEG compression failed; the callback is then not called and
                // stays set.
                if (bytes != null) {
                    ApplicationFunc.doSendDevTrace(null);
                    FileData fileData = new FileData();
                    // The content type is always image/jpeg because the image is re-encoded,
                    // whatever format was picked.
                    fileData.setFileName(uri.getLastPathSegment());
                    fileData.setContentType("image/jpeg");
                    fileData.setData(bytes);
                    // Clearing after one delivery means a later result without a new request
                    // delivers nothing.
                    if (mCallback != null) {
                        mCallback.onReceiveValue(fileData);
                        mCallback = null;
                    }
                }
            } catch (Exception e) {
                // Read, decode and EXIF errors end up here, and the callback is not called.
                ApplicationFunc.catchException(e);
            }
        }
    }

    private byte[] fixImageData(Uri imageUri) throws IOException {
        // リサイズ、回転を行う。
        byte[] data = readFile(imageUri);
        // Scaling comes first and rotation is appended after it; since the scale is the same on
        // both axes, the order does not change the final size.
        Matrix matrix = getResizedMatrix(data, new Matrix());
        matrix = getRotatedMatrix(imageUri , matrix);
        return createBitmapData(data, matrix);
    }

    /**
     * 出力用ビットマップの画像サイズリサイズのためのマトリックスを作成する
     *
     * @param bitmapData
     * @param outMatrix
     */
    private Matrix getResizedMatrix(byte[] bitmapData, Matrix outMatrix) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only width and height are read here, without decoding the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);

        final float resizeMinimum = 512F; // サイズ
        // The larger ratio leaves the shorter side at 512: for 4000×3000, max(0.128, 0.171) =
        // 0.171 gives about 683×512.
        final float minScale = Math.max(resizeMinimum / options.outWidth, resizeMinimum / options.outHeight);
        // If either side is already 512 or less the ratio is at least 1, and the image is not
        // enlarged.
        if (minScale < 1.0) {
            outMatrix.postScale(minScale, minScale);
        }
        return outMatrix;
    }

    /**
     * 出力用ビットマップの画像回転のためのマトリックスを作成する
     *
     * @param imageUri
     * @param inMatrix
     */
    private Matrix getRotatedMatrix(Uri imageUri, Matrix inMatrix) throws IOException {
        // 画像向きを取得
        int orientation = getOrientation(imageUri);
        return rotateMatrix(inMatrix, orientation);
    }

    /**
     * 画像の回転角度を取得する
     * @param imageUri
     * @return
     */
    private int getOrientation(Uri imageUri) {
        // An image with no orientation tag is treated as normal.
        int rotation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface ei = getExifInterface(imageUri);
            rotation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Log.e(TAG, "Error checking exif", e);
            // UNDEFINED matches no case in rotateMatrix, so a failed read leaves the matrix
            // unrotated.
            rotation = ExifInterface.ORIENTATION_UNDEFINED;
        }
        return rotation;
    }

    /**
     * 画像から ExifInterface を取得する
     * @param imageUri
     * @return
     * @throws IOException
     */
    private ExifInterface getExifInterface(Uri imageUri) throws IOException {
        String scheme = imageUri.getScheme();
        // Content Uris are read through the content resolver and file Uris by path; any other
        // scheme returns null.
        if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            // 画像の場合
            InputStream is = activity.getContentResolver().openInputStream(imageUri);
            try {
                return new ExifInterface(is);
            } finally {
                // The stream is closed once ExifInterface has read the attributes from it.
                is.close();
            }
        } else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
            // 一時ファイルの場合
            String path = imageUri.getPath();
            return new ExifInterface(path);
        }
        return null;
    }

    /**
     * 写真の回転処理を行う
     * @param matrix
     * @param orientation
     * @return
     */
    private static Matrix rotateMatrix(Matrix matrix, int orientation) {
        // Each case appends to the scaling already in the matrix; orientation values not listed
        // leave it as it is.
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate(-90);
                matrix.postScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(90);
                matrix.postScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(-90);
                break;
        }
        return matrix;
    }

    @Nullable
    private byte[] createBitmapData(byte[] bitmapData, Matrix matrix) throws IOException {
        // ビットマップを作成する
        Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        while (true) {
            // Every pass starts again from the full source bitmap with the matrix so far, with
            // filtering for smoother scaling.
            Bitmap resizedBitmap =  Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

            // 出力バイト列に書き込む
            ByteArrayOutputStream resizedBitmapStream = new ByteArrayOutputStream();
            try {
                boolean compressed = resizedBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, resizedBitmapStream);
                // Only the scaled copy is recycled; the source bitmap is kept for the next pass.
                resizedBitmap.recycle();
                if (!compressed) {
                    return null;
                }
                long fileSize = resizedBitmapStream.size();
                Log.d(TAG, "CheckResize:ResizeTo=" + fileSize);
                // A pass over the limit halves both sides, about a quarter of the pixels, e.g.
                // 1024×768 becomes 512×384 on the next try.
                if (fileSize <= MAX_IMAGE_FILE_SIZE) {
                    return resizedBitmapStream.toByteArray();
                } else {
                    // サイズが超える場合は、さらに２分の１にする
                    matrix.postScale(0.5f, 0.5f);
                }
            } finally {
                resizedBitmapStream.close();
            }
        }
    }

    private byte[] readFile(Uri imageUri) throws IOException {
        // 画像をバイト列に読み込む。
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            InputStream inputStream = activity.getContentResolver().openInputStream(imageUri);
            try {
                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[4096];
                int len;
                while (-1 != (len = inputStream.read(buffer))) {
                    outputStream.write(buffer, 0, len);
                }
            } finally {
                inputStream.close();
            }

            return outputStream.toByteArray();
        } finally {
            outputStream.close();
        }
    }
}
