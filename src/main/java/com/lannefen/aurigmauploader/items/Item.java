package com.lannefen.aurigmauploader.items;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Checkable;

import com.lannefen.aurigmauploader.properties.Converter;
import com.lannefen.aurigmauploader.properties.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item corresponding to a single media object.
 * <p>
 * It does not contain any heavy content such as Bitmap data.
 * The content can be loaded from the MediaStore or from the item's file.
 */
public class Item implements Checkable, Parcelable {

    /**
     * Kind values are passed straight to the MediaStore thumbnail calls, so they must stay equal
     * to the platform's MINI_KIND and MICRO_KIND.
     */
    public static final int MINI_KIND = 1;
    public static final int MICRO_KIND = 3;
    private final long mId;
    private final boolean mVideo;
    private final long mDateCreated;
    private final int mAngle;
    private final File mFile;
    private boolean mChecked;

    /**
     * For an image, an angle of 0 is taken to mean "not known", and the angle is read from the
     * file's Exif data. That read can throw IOException.
     */
    Item(long id, boolean isVideo, int imageAngle, long dateCreated, File file)
            throws IOException {
        mId = id;
        mVideo = isVideo;
        mDateCreated = dateCreated;
        // mFile must be assigned before getExifAngle runs, because that method reads the file
        // path.
        mFile = file;
        if (!mVideo && imageAngle == 0) {
            mAngle = getExifAngle();
        } else {
            mAngle = imageAngle;
        }
    }

    Item(long id) {
        mId = id;
        mVideo = false;
        mDateCreated = 0;
        mFile = new File("");
        mAngle = 0;
    }

    /**
     * Keys must match the ones written by toJson. A missing key throws JSONException.
     */
    Item(JSONObject jsonObject) throws JSONException {
        mId = jsonObject.getLong("id");
        mVideo = jsonObject.getBoolean("video");
        mAngle = jsonObject.getInt("angle");
        mDateCreated = jsonObject.getLong("date");
        mFile = new File(jsonObject.getString("file"));
        mChecked = jsonObject.getBoolean("checked");
    }

    /**
     * The counts are compared with <=, so a count equal to the configured maximum still passes.
     * The file must exist, and its media type must be enabled in the settings.
     */
    boolean isValid(Settings settings, int imagesCount, int videosCount) {
        return mFile.exists()
                &&
                ((mVideo && settings.isVideoEnabled() && videosCount <= settings.getMaxVideoCount()) ||
                        (!mVideo && settings.isImageEnabled() && imagesCount <= settings.getMaxImageCount()));
    }

    /**
     * Returns the id associated with the media item.
     */
    public long getId() {
        return mId;
    }

    /**
     * Returns {@code true} if the media item is a video and {@code false} if the media item is an image.
     */
    public boolean isVideo() {
        return mVideo;
    }

    /**
     * Returns the rotation property of the media item.
     * <p>
     * For an image created without a given angle, the rotation is taken from the Exif meta data of the image.
     */
    public int getAngle() {
        return mAngle;
    }

    /**
     * Returns the date when the media item was created.
     */
    public long getDateCreated() {
        return mDateCreated;
    }

    /**
     * Returns a path of the file storing the media item.
     */
    public File getFile() {
        return mFile;
    }

    public Uri getUri() {
        Uri uri;
        if (mVideo) {
            uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(mId));
        } else {
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mId));
        }
        return uri;
    }

    /**
     * Thumbnails are looked up by the same id as the media item.
     */
    public long getThumbnailsId() {
        return getId();
    }

    /**
     * Loads and returns a Bitmap for the media thumbnail of the given {@code kind}.
     * <p>
     * The two kinds of thumbnail that are available are: {@link #MINI_KIND} and {@link #MICRO_KIND}.
     * Videos only support {@link #MINI_KIND}.
     * <p>
     * The image's rotation angle is applied to the thumbnail.
     *
     * @param contentResolver The content resolver to use for querying the thumbnail.
     * @param kind            The kind of thumbnail to request,
     *                        one of {@link #MINI_KIND} or {@link #MICRO_KIND}.
     * @return A Bitmap instance. It could be null if the original image
     * associated with thumbnail id is not found or on any error.
     * @see #MICRO_KIND
     * @see #MINI_KIND
     * @see MediaStore.Images.Thumbnails#getThumbnail(ContentResolver, long, int, BitmapFactory.Options)
     * @see MediaStore.Video.Thumbnails#getThumbnail(ContentResolver, long, int, BitmapFactory.Options)
     */
    public Bitmap getThumbnail(ContentResolver contentResolver, int kind) {
        // A video asked for MICRO_KIND, or an image asked for an unknown kind, yields null. rotate
        // passes null through unchanged.
        Bitmap bitmap = null;
        if (mVideo && kind == MINI_KIND) {
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, mId, MINI_KIND, null);
        } else if (!mVideo) {
            switch (kind) {
                case MICRO_KIND:
                case MINI_KIND:
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, mId, kind, null);
            }
            bitmap = rotate(bitmap, mAngle);
        }
        return bitmap;
    }

    /**
     * Cancels the image thumbnail request (if any) being serviced.
     *
     * @param contentResolver Content resolver.
     */
    public void cancelThumbnail(ContentResolver contentResolver) {
        if (mVideo) {
            MediaStore.Video.Thumbnails.cancelThumbnailRequest(contentResolver, mId);
        } else {
            MediaStore.Images.Thumbnails.cancelThumbnailRequest(contentResolver, mId);
        }
    }

    /**
     * Loads and returns the image in a large resolution.
     * <p>
     * If the image resolution is larger than the given size, then the image is downsampled
     * by a power of two.
     * <p>
     * The image's rotation angle is applied to the large preview.
     *
     * @param screenWidth  The width of the screen.
     * @param screenHeight The height of the screen.
     * @return A Bitmap instance.
     */
    public Bitmap getLargePreview(int screenWidth, int screenHeight) {
        // Get bitmap dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
        // The sample size is the largest power of two that keeps the decoded image at least as
        // large as the screen on the tighter side. Example: a 4000x3000 image on a 1080x1920
        // screen gives min(0.27, 0.64) = 0.27, and log2(1/0.27) = 1.89, which truncates to 1, so
        // the size is 2 and the decode is 2000x1500. An image smaller than the screen is clamped
        // to 1.0, which gives a sample size of 1.
        int scale = (int) Math.pow(2, (int) (Math.log(
                Math.min(1.0f, Math.min(
                        (float) screenWidth / options.outWidth,
                        (float) screenHeight / options.outHeight))
        ) / Math.log(0.5)));
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        Bitmap bmp = BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
        return rotate(bmp, mAngle);
    }

    /**
     * Only the three pure rotations are mapped. Every other orientation value, including the
     * mirrored ones and a missing tag, gives 0.
     */
    private int getExifAngle() throws IOException {
        int angle = 0;
        if (mFile != null) {
            ExifInterface exif = new ExifInterface(mFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
            }
        }
        return angle;
    }

    /**
     * Returns a rotated version of the given image.
     *
     * @param bitmap The image that will be rotated.
     * @param angle  The rotation angle, in degrees.
     * @return The rotated image, or null if the bitmap is null.
     */
    private static Bitmap rotate(Bitmap bitmap, final int angle) {
        // Only positive angles rotate. A zero or negative angle, or a null bitmap, returns the
        // input unchanged.
        if (angle > 0 && bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            // The rotated bitmap is a new object, and the input bitmap is not recycled here.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.mChecked = checked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing one side requires
     * changing the other.
     */
    protected Item(Parcel in) {
        mId = in.readLong();
        mVideo = in.readByte() == 1;
        mAngle = in.readInt();
        mDateCreated = in.readLong();
        mFile = new File(in.readString());
        mChecked = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeByte((byte) (mVideo ? 1 : 0));
        dest.writeInt(mAngle);
        dest.writeLong(mDateCreated);
        dest.writeString(mFile.getAbsolutePath());
        dest.writeByte((byte) (mChecked ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    /**
     * Returns one entry per converter, in converter order. An entry is null for a converter that
     * is OFF, or the original file when nothing was produced.
     */
    public File[] applyConverters(File outputFolder, Settings settings, ContentResolver contentResolver) {
        File[] result;
        if (mVideo) {
            ArrayList<Converter> converters = settings.getVideoConverters();
            result = new File[converters.size()];
            for (int i = 0; i < converters.size(); ++i) {
                result[i] = applyConverter(
                        converters.get(i),
                        i,
                        outputFolder,
                        contentResolver
                );
            }
        } else {
            ArrayList<Converter> converters = settings.getImageConverters();
            result = new File[converters.size()];
            for (int i = 0; i < converters.size(); ++i) {
                result[i] = applyConverter(
                        converters.get(i),
                        i,
                        outputFolder,
                        contentResolver
                );
            }
        }
        return result;
    }

    /**
     * Only these cases produce a new file: a thumbnail of either type, or an image SOURCE copy
     * that must be rotated or recompressed below quality 100. Every other mode returns the
     * original file. A failure to load, compress or write also falls back to the original file.
     */
    private File applyConverter(Converter converter, int number, File folder, ContentResolver contentResolver) {
        File converted;
        if (converter.getMode() == Converter.Mode.OFF) {
            converted = null;
        } else if (mVideo && converter.getMode() == Converter.Mode.THUMBNAIL
                || !mVideo && (converter.getMode() == Converter.Mode.THUMBNAIL
                || converter.getMode() == Converter.Mode.SOURCE
                && ((converter.getAutorotate() && mAngle > 0) || converter.getQuality() < 100))) {
            Bitmap source = null;
            Bitmap result = null;
            if (!mVideo) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
                // The decode is subsampled by a power of two that stays at or above the converter
                // size. The matrix below finishes the scaling. Example: a 4000x3000 image with an
                // 800x600 converter gives scale 0.2 and sample size 4, so the decode is 1000x750,
                // and the matrix then scales by 0.8 to reach 800x600.
                float scale = Math.min(1.0f, Math.min(
                        (float) converter.getWidth() / options.outWidth,
                        (float) converter.getHeight() / options.outHeight));
                int sampleSize = (int) Math.pow(2, (int) (Math.log(scale) / Math.log(0.5)));
                options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                source = BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
            } else {
                source = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, mId, MINI_KIND, null);
            }
            if (source == null) {
                converted = mFile;
            } else {
                int width = source.getWidth();
                int height = source.getHeight();
                float scale = Math.min(1.0f, Math.min(
                        (float) converter.getWidth() / width,
                        (float) converter.getHeight() / height));
                try {
                    // The image is redrawn only when it must shrink or be rotated. Otherwise the
                    // decoded bitmap is written as is.
                    if (scale < 1 || mAngle > 0 && converter.getAutorotate()) {
                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);
                        if (converter.getAutorotate()) {
                            matrix.postRotate(mAngle);
                        }
                        result = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
                    } else {
                        result = source;
                    }
                    if (converter.getMode() == Converter.Mode.THUMBNAIL) {
                        // Thumbnails get a per-converter suffix so that several converters do not
                        // overwrite each other. A SOURCE copy keeps the original file name inside
                        // the output folder.
                        converted = new File(folder.getAbsolutePath() + File.separator
                                + mFile.getName() + "_Thumbnail" + number + ".jpg");
                    } else {
                        converted = new File(folder.getAbsolutePath() + File.separator
                                + mFile.getName());
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(converted);
                    boolean isCompressed = result.compress(
                            Bitmap.CompressFormat.JPEG,
                            converter.getQuality(),
                            fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    // Exif is copied only for images that compressed successfully. Video
                    // thumbnails are written without metadata.
                    if (isCompressed) {
                        if (!mVideo) {
                            ExifInterface sourceInterface = new ExifInterface(mFile.getAbsolutePath());
                            ExifInterface targetInterface = new ExifInterface(converted.getAbsolutePath());
                            copyExifAttribute(sourceInterface, targetInterface, ExifInterface.TAG_DATETIME);
                            copyExifAttribute(sourceInterface, targetInterface, ExifInterface.TAG_FLASH);
                            copyExifAttribute(sourceInterface, targetInterface, ExifInterface.TAG_FOCAL_LENGTH);
                            copyExifAttribute(sourceInterface, targetInterface, ExifInterface.TAG_GPS_DATESTAMP);
                            copyExifAttribute(sourceInterface, targetInterface, ExifInterface.TAG_GPS_LATITUDE);
                            copyExifAttribute(sourceInterface, targetInterface, ExifInterface.TAG_GPS_LATITUDE_REF);
                            copyExifAttribute(sourceInterface, targetInterface, ExifInterface.TAG_GPS_LONGITUDE);
                            copyExifAttribute(sourceInterface, targetInterface, ExifInterface.TAG_GPS_LONGITUDE_REF);
                            copyExifAttribute(sourceInterface, targetInterface, ExifInterface.TAG_GPS_PROCESSING_METHOD);
                            copyExifAttribute(sourceInterface, targetInterface, ExifInterface.TAG_GPS_TIMESTAMP);
                            copyExifAttribute(sourceInterface, targetInterface, ExifInterface.TAG_MAKE);
                            copyExifAttribute(sourceInterface, targetInterface, ExifInterface.TAG_MODEL);
                            copyExifAttribute(sourceInterface, targetInterface, ExifInterface.TAG_WHITE_BALANCE);
                            // The dimensions are replaced with those of the written bitmap, since
                            // they differ from the source after scaling.
                            targetInterface.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(result.getWidth()));
                            targetInterface.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(result.getHeight()));
                            // When the pixels were rotated, orientation must be reset to normal so
                            // viewers do not rotate the image a second time. Otherwise the source
                            // tag is kept so viewers still apply it.
                            if (converter.getAutorotate()) {
                                targetInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                            } else {
                                copyExifAttribute(sourceInterface, targetInterface, ExifInterface.TAG_ORIENTATION);
                            }
                            targetInterface.saveAttributes();
                        }
                    } else {
                        converted = mFile;
                    }
                } catch (OutOfMemoryError error) {
                    converted = mFile;
                } catch (Exception e) {
                    converted = mFile;
                } finally {
                    // The bitmaps are never returned, so both are released here on every path.
                    if (source != null) {
                        source.recycle();
                    }
                    if (result != null) {
                        result.recycle();
                    }
                }
            }
        } else {
            converted = mFile;
        }
        return converted;
    }

    private static void copyExifAttribute(ExifInterface source, ExifInterface target, String name) {
        String value = source.getAttribute(name);
        // Null or empty values are skipped, so missing source tags are not written as empty
        // strings.
        if (value != null && value.length() > 0) {
            target.setAttribute(name, value);
        }
    }

    /**
     * Keys must match the ones read by the JSONObject constructor.
     */
    JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("id", mId);
        result.put("video", mVideo);
        result.put("angle", mAngle);
        result.put("date", mDateCreated);
        result.put("file", mFile.getAbsolutePath());
        result.put("checked", mChecked);
        return result;
    }
}
