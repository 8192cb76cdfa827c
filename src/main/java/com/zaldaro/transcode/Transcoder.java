/*
 * Wraps a native media tool that is driven by command-line style argument lists. It probes a
 * file's duration, size and rotation, re-encodes videos and images, grabs single frames or
 * thumbnails, and rotates images. Each operation builds an argument array, encodes it as
 * NUL-terminated UTF-8 and runs it through _call. _call resets the probe fields to -1 and holds
 * the class-wide locker, so only one native call runs at a time. info stores probe results into
 * the instance fields that get_info and the video transcode read, and progress forwards positions
 * to the Callback. Video transcode needs get_info to run first, because the output size and
 * rotation come from the probed fields.
 */
package com.zaldaro.transcode;

import android.media.ExifInterface;

import com.zaldaro.api.lib.data.ImageTranscodingParameters;
import com.zaldaro.api.lib.data.VideoTranscodingParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.obdarix.util.cpu.CpuDetect;

import unnamed.AnalyticsHelper;
import unnamed.FileUtils;
import unnamed.SlideUtils;
import unnamed.CommonUtils;

public class Transcoder {

    /**
     * Becomes true only when the neon library variant is loaded.
     */
    static boolean h264 = false;

    /**
     * Evaluated once when the class loads. It is false if loading the library threw.
     */
    static final public boolean inited = init();

    /**
     * Shared by every instance, so native calls are serialized across all Transcoder objects.
     */
    public static final Object locker = new Object();

    private int duration;
    private int width;
    private int height;
    private int rotation;

    private final Callback callback;

    static public interface Callback {
        void onTranscoderProgress(int progress);
    }

    public Transcoder(Callback callback) {
        this.callback = callback;
    }

    /**
     * Chooses the library variant by CPU name. Any Throwable, including a library that cannot be
     * found, makes this return false, so the class still loads.
     */
    static boolean init() {
        try {
            if (CpuDetect.getCpuName().equals("neon")) {
                h264 = true;
                System.loadLibrary("pgtranscoderneon");
            } else {
                System.loadLibrary("pgtranscoder");
            }
        } catch (Throwable ex) {
            return false;
        }
        return true;
    }

    public int transcode(VideoTranscodingParameters params, String dst) {
        // The probe must come first because width, height and rotation are read below, and the
        // later _call resets them to -1. Its return value is ignored: with no probe data both
        // sizes stay -1, and the else branch below yields 360x360.
        get_info(params.codec);

        List<String> as = new ArrayList<String>();

        as.add("pg");
        as.add("-y");

        int start = 0;
        // params.width, unless it is -1, is the seek start passed to formatMillis. params.height,
        // unless it is -1, is the end point, and -t gets the difference, so 2000 and 5000 give a
        // 3000 ms length. With no start, start stays 0 and -t is the end point itself.
        if (-1 != params.width) {
            start = params.width;
            as.add("-ss");
            as.add(SlideUtils.formatMillis(params.width));
        }
        as.add("-i");
        as.add(params.codec);
        if (-1 != params.height) {
            as.add("-t");
            as.add(SlideUtils.formatMillis(params.height - start));
        }

        int twidth, theight;

        // Landscape output is limited by aspect. For 1440x1080, which is narrower than 16:9 (17280
        // > 12960), height is fixed at 360 and width becomes 480. For 1920x1080 the two sides of
        // the test are equal, so the output is 640x360. Portrait and square sources keep height
        // 360, so 720x1280 gives 202x360.
        if (width > height) {
            if ((height * 16) > (width * 9)) {
                twidth = (width * 360) / height;
                theight = 360;
            } else {
                twidth = 640;
                theight = (height * twidth) / width;
            }
        } else {
            theight = 360;
            twidth = (width * theight) / height;
        }

        // the encoder needs even dimensions
        if (twidth % 2 != 0) {
            // Integer division can give an odd size, and rounding up makes it even, so 279 becomes
            // 280.
            twidth++;
        }

        if (theight % 2 != 0) {
            theight++;
        }

        as.add("-s");
        as.add(twidth + "x" + theight);
        as.add("-vcodec");
        as.add("mpeg4");
        as.add("-q");
        as.add("4");
        as.add("-g");
        as.add("200");
        as.add("-r");
        as.add("20");

        // Audio is either dropped or copied as is. It is never re-encoded.
        if (params.stripAudio) {
            as.add("-an");
        } else {
            as.add("-acodec");
            as.add("copy");
        }

        // Only a nonzero probed rotation is written to the output as metadata.
        if (0 != rotation) {
            AnalyticsHelper.logInfo("ROTATION", "angle=" + rotation);
            as.add("-metadata");
            as.add("rotate=" + rotation);
        }

        as.add(dst);

        String args[] = as.toArray(new String[as.size()]);

        AnalyticsHelper.logDebug("TRANSCODER", toString(args));

        try {
            // Any nonzero native result becomes -1, so callers see only 0 or -1.
            return 0 == _call(to_byte_array(args), args.length) ? 0 : -1;
        } catch (IOException e) {
            AnalyticsHelper.logError("TRANSCODER", "Error", e);
            return -1;
        }
    }

    private String toString(String[] args) {
        String output = "";
        for (String arg : args) {
            output += arg + " ";
        }
        return output;
    }

    /**
     * The output height keeps the source aspect: with sw=1920, sh=1080 and w=320 the thumbnail is
     * 320x180. sw must be nonzero. The frame is taken at time through -ss, then rotated in place
     * when rot is nonzero.
     */
    public boolean get_thumb(String src, String dst, int time, int sw, int sh, int rot, int w) {
        String stime = SlideUtils.formatMillis(time);
        int h = sh * w / sw;

        AnalyticsHelper.logInfo("TRANSCODING", "thumb time: " + stime);

        String args[] = new String[]{"pg", "-y", "-ss", stime, "-i", src, "-filter_complex",
                "scale=" + w + ":" + h, "-q:v", "1", "-f", "image2", "-frames:v", "1", dst};

        try {
            if (0 != _call(to_byte_array(args), args.length)) {
                return false;
            }
        } catch (IOException e) {
        }


        if (0 != rot && !rotate_image(dst, dst, rot)) {
            return false;
        }

        return true;
    }

    public boolean get_frame(String src, String dst, int time, int sw, int sh, int rot) {
        String stime = SlideUtils.formatMillis(time);

        AnalyticsHelper.logInfo("TRANSCODING", "frame time: " + stime);

        // Works like get_thumb but keeps the source size and asks for quality 0 instead of
        // scaling.
        String args[] = new String[]{"pg", "-y", "-ss", stime, "-i", src, "-q", "0", "-f", "image2", "-frames:v", "1", dst};

        try {
            if (0 != _call(to_byte_array(args), args.length)) {
                return false;
            }
        } catch (IOException e) {
        }


        if (0 != rot && !rotate_image(dst, dst, rot)) {
            return false;
        }

        return true;
    }

    public boolean rotate_image(String src, String dst, int rot) {
        AnalyticsHelper.logInfo("ROTATING", "src list_path: " + src);

        // A file is treated as JPEG only by its .jpg extension, and is rotated by rewriting the
        // EXIF orientation of a copy. If that throws, the code falls through and re-encodes with
        // rotate_any.
        if (src.toLowerCase(Locale.getDefault()).endsWith(".jpg")) {
            try {
                if (!rotate_exif(src, dst, rot)) {
                    new File(dst).delete();
                    return false;
                }

                return true;
            } catch (Exception e) {
                // When src and dst are the same path, the file is kept so that rotate_any still
                // has its input.
                if (!src.equals(dst)) {
                    new File(dst).delete();
                }
            }
        }

        if (!rotate_any(src, dst, rot)) {
            new File(dst).delete();
            return false;
        }

        return true;
    }

    public boolean rotate_any(String src, String dst, int rot) {
        List<String> as = new ArrayList<String>();

        as.add("pg");
        as.add("-y");
        // PNG input gets its decoder named explicitly. is_png judges the format by file contents,
        // not by extension.
        if (is_png(src)) {
            as.add("-c:v");
            as.add("png");
        }
        as.add("-f");
        as.add("image2");
        as.add("-i");
        as.add(src);

        as.add("-q");
        as.add("0");
        as.add("-f");
        as.add("image2");
        as.add(dst);

        String args[] = as.toArray(new String[as.size()]);

        try {
            if (0 != _call(to_byte_array(args), args.length)) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }

        try {
            ExifInterface ei = new ExifInterface(dst);
            int orientation;
            // The angle is normalized before mapping, so -90 becomes 270 and maps to ROTATE_270.
            // Angles that are not multiples of 90 fall to default and set NORMAL. Only the tag
            // changes; the re-encoded pixels are not turned.
            switch ((rot + 360) % 360) {
                default:
                case 0:
                    orientation = ExifInterface.ORIENTATION_NORMAL;
                    break;
                case 90:
                    orientation = ExifInterface.ORIENTATION_ROTATE_90;
                    break;
                case 180:
                    orientation = ExifInterface.ORIENTATION_ROTATE_180;
                    break;
                case 270:
                    orientation = ExifInterface.ORIENTATION_ROTATE_270;
                    break;
            }
            ei.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
            ei.saveAttributes();
            // Returns true only when the re-encode and the EXIF write both succeed. An exception
            // while writing the tag gives false.
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    public String get_ext(String src) {
        int pos = src.lastIndexOf('.');
        // The result includes the dot: video.mp4 gives .mp4, and a name without a dot gives an
        // empty string.
        return -1 == pos ? "" : src.substring(pos);
    }

    public boolean rotate_exif(String src, String dst, int rot) throws IOException {
        // The copy is the file edited, so src is left alone unless it is the same path as dst.
        FileUtils.copyFile(new File(src), new File(dst));
        ExifInterface ei = new ExifInterface(dst);
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        // The requested angle is added to the current one. An image tagged ROTATE_90 and rotated
        // by 180 ends at 270. A request of -90 on a NORMAL image becomes 270 after the sign
        // correction below.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rot += 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rot += 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rot += 270;
                break;
        }
        rot %= 360;
        if (rot < 0) {
            rot += 360;
        }

        // angles that are not a multiple of 90 keep the existing orientation
        switch (rot) {
            case 0:
                orientation = ExifInterface.ORIENTATION_NORMAL;
                break;
            case 90:
                orientation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                orientation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                orientation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            default:
                break;
        }

        ei.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
        ei.saveAttributes();

        return true;
    }


    public boolean get_info(String src) {
        String args[];
        // The PNG branch forces the decoder, as rotate_any and the image transcode do.
        if (is_png(src)) {
            args = new String[]{"pg", "-c:v", "png", "-i", src};
        } else {
            args = new String[]{"pg", "-i", src};
        }

        try {
            // The native result code is ignored. Success is judged only by whether a duration was
            // stored in the fields, which _call first resets to -1.
            _call(to_byte_array(args), args.length);
            AnalyticsHelper.logInfo("TRANSCODING", "Duration: " + duration + ", ["
                    + width + " x " + height + ", rotation " + rotation + "]");
            return -1 != duration;
        } catch (IOException e) {
            return false;
        }
    }

    private native int call(byte[] command, int length);

    private native void interrupt();

    private int _call(byte[] command, int length) {
        duration = -1;
        width = -1;
        height = -1;
        rotation = -1;

        // Because the static locker is held, a call from any instance blocks until the running
        // native call returns.
        synchronized (locker) {
            return call(command, length);
        }
    }

    private byte[] to_byte_array(String[] args) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // arguments are passed to native code as NUL-terminated UTF-8 strings
        for (int i = 0; i < args.length; i++) {
            baos.write(args[i].getBytes("UTF-8"));
            baos.write(0);
        }

        return baos.toByteArray();
    }

    /**
     * Passes each position to the optional callback. It then checks the current thread's interrupt
     * flag and, if it is set, asks the native side to stop. isInterrupted reads the flag without
     * clearing it.
     */
    protected void progress(int position) {
        AnalyticsHelper.logInfo("TRANSCODING", "Progress: " + position);

        if (null != callback) {
            callback.onTranscoderProgress(position);
        }

        if (Thread.currentThread().isInterrupted()) {
            interrupt();
        }
    }

    /**
     * Stores the probe results that get_info logs and the video transcode uses for sizing and
     * rotation.
     */
    protected void info(int duration, int width, int height, int rotation) {
        this.duration = duration;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getRotation() {
        return rotation;
    }

    public int transcode(ImageTranscodingParameters params, String dst) {
        // The orientation is read from the source so it can be copied onto the output after
        // re-encoding. If the EXIF data cannot be read, NORMAL is used.
        int orientation = ExifInterface.ORIENTATION_NORMAL;

        try {
            ExifInterface ei = new ExifInterface(params.format);
            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
        }

        List<String> as = new ArrayList<String>();

        as.add("pg");
        as.add("-y");
        if (is_png(params.format)) {
            as.add("-c:v");
            as.add("png");
        }
        as.add("-i");
        as.add(params.format);

        // Landscape images narrower than 4:3 get height 768 and a scaled width, so 2000x1600 (6400
        // > 6000) becomes 960x768. Wider ones get width 1024, so 4000x3000, where the test is
        // equal, becomes 1024x768. Portrait and square images get height 768, so 3000x4000 becomes
        // 576x768.
        int sh = 4;
        int sw = 3;
        int t0w = 768;
        int t0h = 768;
        int t1w = 1024;
        int t1h = 1024;

        // scales the image so that it fits the 4:3 target size, keeping its aspect ratio
        String cmd = String.format(Locale.US,
                "scale= if(gt(iw\\,ih)\\,if(gt(%d*ih\\,%d*iw)\\,%d*iw/ih)+ifnot(gt(%d*ih\\,%d*iw)\\,%d))+ifnot(gt(iw\\,ih)\\,%d*iw/ih):if(gt(iw\\,ih)\\,if(gt(%d*ih\\,%d*iw)\\,%d)+ifnot(gt(%d*ih\\,%d*iw)\\,%d*ih/iw))+ifnot(gt(iw\\,ih)\\,%d):flags=sinc",
                sh,
                sw,
                t0w,
                sh,
                sw,
                t1h,
                t0w,
                sh,
                sw,
                t0h,
                sh,
                sw,
                t1w,
                t0h);

        as.add("-filter_complex");
        as.add(cmd);

        as.add("-f");
        as.add("image2");
        as.add("-vcodec");
        as.add("mjpeg");
        as.add("-q:v");
        as.add("0");
        as.add(dst);

        String args[] = as.toArray(new String[as.size()]);

        try {
            if (0 == _call(to_byte_array(args), args.length)) {
                try {
                    ExifInterface ei = new ExifInterface(dst);
                    // A failure while writing the tag is ignored, and the transcode still returns
                    // 0.
                    ei.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
                    ei.saveAttributes();
                } catch (Exception ignored) {
                }

                return 0;
            }
        } catch (IOException e) {
        }

        AnalyticsHelper.logError("TRANSCODER", "Image Error");

        return -1;
    }

    // checks the "PNG" signature bytes at the start of the file
    public static boolean is_png(String src) {
        try {
            FileInputStream fis = null;
            byte[] buffer = new byte[4];

            try {
                fis = new FileInputStream(src);
                // Only one read is made, so a file shorter than four bytes leaves zeros in the
                // buffer and fails the check. A missing or unreadable file returns false.
                fis.read(buffer);
            } finally {
                CommonUtils.closeQuietly(fis);
            }

            if (80 == buffer[1] && 78 == buffer[2] && 71 == buffer[3]) {
                return true;
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        return false;
    }
}
