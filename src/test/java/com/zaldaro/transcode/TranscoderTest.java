/*
 * Makes media inputs with the ffmpeg command-line tool through ProcessBuilder, then runs
 * Transcoder on them inside a TemporaryFolder. One test transcodes a short generated video and
 * checks the progress callbacks and the size and duration that get_info reads back. The others
 * rotate generated PNG and JPEG images, where rotate_image records the turn as an EXIF orientation
 * tag. CpuDetect is checked along the way. ffmpeg must be on the PATH for these tests to run.
 */
package com.zaldaro.transcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.media.ExifInterface;

import com.zaldaro.api.lib.data.VideoTranscodingParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.obdarix.util.cpu.CpuDetect;
import org.robolectric.RobolectricTestRunner;

/** The transcoder and CpuDetect over the native stand-in (stubs/transcoder) and Debian's ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class TranscoderTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The source arguments come first and the output path last; -y lets ffmpeg overwrite the file,
     * and asserting exit code 0 makes a missing or failing ffmpeg fail the test here, with its
     * errors shown through inheritIO.
     */
    private String make(String name, String... source) throws Exception {
        File file = new File(dir.getRoot(), name);
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-loglevel", "error", "-y"));
        cmd.addAll(List.of(source));
        cmd.add(file.getPath());
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return file.getPath();
    }

    @Test
    public void transcodesVideoAndReportsInfoAndProgress() throws Exception {
        // Two seconds of a 160x120 test pattern at 10 frames per second.
        String src = make("clip.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "2");
        List<Integer> progress = new ArrayList<>();
        // The progress callback collects each reported percentage, and the last one must be 100.
        Transcoder transcoder = new Transcoder(progress::add);
        assertTrue(Transcoder.inited);
        assertNotEquals("", CpuDetect.getCpuName());

        VideoTranscodingParameters params = new VideoTranscodingParameters();
        // In this call, codec carries the source file's path.
        params.codec = src;
        params.width = 500;
        params.height = 1600;
        params.stripAudio = true;
        String dst = new File(dir.getRoot(), "out.mp4").getPath();
        // transcode returns 0 on success.
        assertEquals(0, transcoder.transcode(params, dst));
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));

        // 160x120 is narrower than 16:9, so it gets height 360; 500-1600 ms keeps 1100 ms
        assertTrue(transcoder.get_info(dst));
        // 160x120 is 4:3, so a height of 360 gives a width of 360 * 4 / 3 = 480.
        assertEquals(480, transcoder.getWidth());
        assertEquals(360, transcoder.getHeight());
        // The duration may differ from 1100 ms by up to 100 ms.
        assertEquals(1100, transcoder.getDuration(), 100);

        // get_info returns false for a file that doesn't exist.
        assertFalse(transcoder.get_info(new File(dir.getRoot(), "missing.mp4").getPath()));
    }

    @Test
    public void rotatesPngByReencodingWithExifOrientation() throws Exception {
        String src = make("photo.png", "-f", "lavfi", "-i", "color=c=red:size=64x48", "-frames:v", "1");
        String dst = new File(dir.getRoot(), "rotated.jpg").getPath();

        // A null progress listener is accepted when only rotating an image.
        assertTrue(new Transcoder(null).rotate_image(src, dst, 90));
        ExifInterface exif = new ExifInterface(dst);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // The width is still 64, so the pixels are not turned; the 90-degree turn lives only in
        // the EXIF tag of the new JPEG.
        assertEquals(64, exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
    }

    @Test
    public void rotatesJpegThroughItsExifOrientation() throws Exception {
        // the editor's rotate button: 90 degrees into a new file, twice
        String src = make("photo.jpg", "-f", "lavfi", "-i", "color=c=blue:size=64x48", "-frames:v", "1");
        String once = new File(dir.getRoot(), "once.jpg").getPath();
        String twice = new File(dir.getRoot(), "twice.jpg").getPath();

        assertTrue(new Transcoder(null).rotate_image(src, once, 90));
        // The second turn starts from once's tag, and 90 plus 90 gives ROTATE_180.
        assertTrue(new Transcoder(null).rotate_image(once, twice, 90));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                new ExifInterface(once).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180,
                new ExifInterface(twice).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // The source file is left without an orientation tag.
        assertEquals(ExifInterface.ORIENTATION_UNDEFINED,
                new ExifInterface(src).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

        // A missing source gives false and leaves no output file behind.
        assertFalse(new Transcoder(null).rotate_image(new File(dir.getRoot(), "missing.jpg").getPath(), once, 90));
        assertFalse(new File(once).exists());
    }
}
