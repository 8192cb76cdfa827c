/*
 * Part of the stand-in for the app's server (see StubServer): the media host. It serves stored
 * files under the hashed names the app asks for (Content-Length always, Range answered with 206),
 * makes the derived files of a finished upload (.large.jpg / .mini.jpg thumbnails, .mp4, .mp3) and a
 * story's mix, and writes the seed's tone. Debian's ffmpeg is used where a video or a sound must be
 * converted or a mix rendered.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

class Media {

	static final int LARGE = 1024, MINI = 200;

	/** x[0:2]/x[2:4]/x[4:6]/x[6:8]/x[8:], the app's SlideUtils.toHashedPath; "00bg/" ids stay as they are. */
	static String hashedPath(String name) {
		if (name.startsWith("00bg/"))
			return name;
		return name.substring(0, 2) + "/" + name.substring(2, 4) + "/" + name.substring(4, 6) + "/" + name.substring(6, 8) + "/" + name.substring(8);
	}

	static File file(File mediaDir, String name) {
		return new File(mediaDir, hashedPath(name));
	}

	static void serve(HttpExchange exchange, File mediaDir, String path) throws IOException {
		exchange.getRequestBody().readAllBytes();
		File file = new File(mediaDir, path).getCanonicalFile();
		if (!file.getPath().startsWith(mediaDir.getCanonicalPath() + File.separator) || !file.isFile()
			|| !exchange.getRequestMethod().equals("GET") && !exchange.getRequestMethod().equals("HEAD")) {
			StubServer.send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		long size = file.length(), from = 0, to = size - 1;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
			String[] ends = range.substring(6).split("-", -1);
			try {
				if (ends[0].isEmpty()) {
					from = Math.max(0, size - Long.parseLong(ends[1]));
				} else {
					from = Long.parseLong(ends[0]);
					if (!ends[1].isEmpty())
						to = Math.min(to, Long.parseLong(ends[1]));
				}
			} catch (NumberFormatException e) {
				from = 0;
				to = size - 1;
			}
			if (from >= size || from > to) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
		}
		long length = to - from + 1;
		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		// a zero length is sent as a fixed length of 0 bytes (-1), never as chunked
		exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
			raf.seek(from);
			byte[] buffer = new byte[8192];
			long left = length;
			while (left > 0) {
				int n = raf.read(buffer, 0, (int) Math.min(buffer.length, left));
				if (n < 0)
					break;
				out.write(buffer, 0, n);
				left -= n;
			}
		}
	}

	static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".jpg") || n.endsWith(".jpeg"))
			return "image/jpeg";
		if (n.endsWith(".png"))
			return "image/png";
		if (n.endsWith(".mp4"))
			return "video/mp4";
		if (n.endsWith(".mp3"))
			return "audio/mpeg";
		if (n.endsWith(".wav"))
			return "audio/wav";
		return "application/octet-stream";
	}

	/**
	 * The files a finished upload is served under: thumbnails of an image or a video, the video
	 * itself as .mp4, a sound as .mp3.
	 */
	static void derive(File upload, File mediaDir, String id, String type) throws IOException {
		switch (type) {
		case "Image":
		case "PrivacyGroup": {
			BufferedImage image = ImageIO.read(upload);
			if (image != null) {
				writeJpeg(image, LARGE, file(mediaDir, id + ".large.jpg"));
				writeJpeg(image, MINI, file(mediaDir, id + ".mini.jpg"));
			} else {
				// not an image ImageIO reads: the bytes are served as they came
				copy(upload, file(mediaDir, id + ".large.jpg"));
				copy(upload, file(mediaDir, id + ".mini.jpg"));
			}
			break;
		}
		case "Video": {
			copy(upload, file(mediaDir, id + ".mp4"));
			File frame = File.createTempFile("frame", ".jpg");
			try {
				if (ffmpeg("-y", "-i", upload.getPath(), "-frames:v", "1", frame.getPath())) {
					BufferedImage image = ImageIO.read(frame);
					if (image != null) {
						writeJpeg(image, LARGE, file(mediaDir, id + ".large.jpg"));
						writeJpeg(image, MINI, file(mediaDir, id + ".mini.jpg"));
					}
				}
			} finally {
				frame.delete();
			}
			break;
		}
		case "Audio": {
			File mp3 = file(mediaDir, id + ".mp3");
			mp3.getParentFile().mkdirs();
			if (!isMp3(upload) && ffmpeg("-y", "-i", upload.getPath(), "-f", "mp3", mp3.getPath()))
				break;
			copy(upload, mp3);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * A story's mix as one MP4 (H.264, AAC): the slides' files in turn, a photo for its seconds, a
	 * video (seconds 0) as it runs, each scaled and padded to 1280x720, with the soundtrack (null:
	 * none) under them until the pictures end. Rendered beside out and moved there when done.
	 */
	static boolean mix(File out, List<File> slides, List<Float> seconds, File soundtrack) throws IOException {
		List<String> args = new ArrayList<>(Arrays.asList("-y"));
		StringBuilder graph = new StringBuilder(), concat = new StringBuilder();
		for (int i = 0; i < slides.size(); i++) {
			if (seconds.get(i) > 0)
				args.addAll(Arrays.asList("-loop", "1", "-framerate", "25", "-t", String.valueOf(seconds.get(i))));
			args.addAll(Arrays.asList("-i", slides.get(i).getPath()));
			graph.append("[" + i + ":v]scale=1280:720:force_original_aspect_ratio=decrease,pad=1280:720:(ow-iw)/2:(oh-ih)/2,setsar=1,fps=25,format=yuv420p[v" + i + "];");
			concat.append("[v" + i + "]");
		}
		graph.append(concat).append("concat=n=" + slides.size() + ":v=1:a=0[v]");
		if (soundtrack != null)
			args.addAll(Arrays.asList("-i", soundtrack.getPath()));
		args.addAll(Arrays.asList("-filter_complex", graph.toString(), "-map", "[v]", "-c:v", "libx264", "-preset", "ultrafast"));
		// the soundtrack padded with silence, cut where the pictures end
		if (soundtrack != null)
			args.addAll(Arrays.asList("-map", slides.size() + ":a", "-af", "apad", "-c:a", "aac", "-shortest"));
		File part = new File(out.getPath() + ".part");
		out.getParentFile().mkdirs();
		args.addAll(Arrays.asList("-movflags", "+faststart", "-f", "mp4", part.getPath()));
		if (!ffmpeg(args.toArray(new String[0]))) {
			part.delete();
			return false;
		}
		Files.move(part.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return true;
	}

	/** An MPEG audio frame sync or an ID3 tag at the start. */
	static boolean isMp3(File file) throws IOException {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			byte[] head = in.readNBytes(3);
			return head.length == 3 && (head[0] == 'I' && head[1] == 'D' && head[2] == '3' || (head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0);
		}
	}

	/** Runs Debian's ffmpeg when it is installed; false when it is missing or fails. */
	static boolean ffmpeg(String... args) {
		String[] command = new String[args.length + 3];
		command[0] = "ffmpeg";
		command[1] = "-loglevel";
		command[2] = "error";
		System.arraycopy(args, 0, command, 3, args.length);
		try {
			Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (!p.waitFor(60, TimeUnit.SECONDS)) {
				p.destroyForcibly();
				return false;
			}
			return p.exitValue() == 0;
		} catch (IOException e) {
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	static void copy(File from, File to) throws IOException {
		to.getParentFile().mkdirs();
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Scaled down to fit max x max, as a JPEG. */
	static void writeJpeg(BufferedImage image, int max, File out) throws IOException {
		double k = Math.min(1.0, (double) max / Math.max(image.getWidth(), image.getHeight()));
		int w = Math.max(1, (int) Math.round(image.getWidth() * k)), h = Math.max(1, (int) Math.round(image.getHeight() * k));
		BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		out.getParentFile().mkdirs();
		ImageIO.write(scaled, "jpg", out);
	}

	/** The image turned clockwise by a multiple of 90 degrees, as JPEG bytes; null when it is no image. */
	static byte[] rotate(File file, int angle) throws IOException {
		BufferedImage image = ImageIO.read(file);
		if (image == null)
			return null;
		int quarter = Math.floorMod(Math.round(angle / 90.0f), 4);
		boolean swap = quarter % 2 == 1;
		int w = image.getWidth(), h = image.getHeight();
		BufferedImage turned = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = turned.createGraphics();
		AffineTransform t = new AffineTransform();
		t.translate(turned.getWidth() / 2.0, turned.getHeight() / 2.0);
		t.quadrantRotate(quarter);
		t.translate(-w / 2.0, -h / 2.0);
		g.drawImage(image, t, null);
		g.dispose();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		ImageIO.write(turned, "jpg", out);
		return out.toByteArray();
	}

	/** A sine tone as 16-bit mono WAV, written with the JDK alone. */
	static void writeTone(File file, int hertz, int seconds) throws IOException {
		float rate = 8000;
		byte[] pcm = new byte[(int) rate * seconds * 2];
		for (int i = 0; i < pcm.length / 2; i++) {
			short s = (short) (Math.sin(2 * Math.PI * hertz * i / rate) * 8000);
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
		file.getParentFile().mkdirs();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2), AudioFileFormat.Type.WAVE, file);
	}

	/** Whole seconds of a sound file the JDK reads (WAV, AIFF, AU), else 0. */
	static int seconds(File file) {
		try {
			AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
			return Math.round(format.getFrameLength() / format.getFormat().getFrameRate());
		} catch (Exception e) {
			return 0;
		}
	}
}
