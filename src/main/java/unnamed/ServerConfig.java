package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Fixed endpoints and storage paths. There is no per-build switching; the flags are compile-time
 * constants.
 */
public class ServerConfig
extends StoragePaths {

	public static final boolean IS_DEBUG = false;
	static final boolean IS_TEST_MODE = false;

	public static final String REGISTER_URL = "http://webportal.slidery.example/Account/Register";
	public static final String STORAGE_URL = "https://s3.slidery.example";

	public static final int TIMEOUT_SECONDS = 30;

	public static String getApiUrl() {
		return "https://api.slidery.example";
	}

	static final String S3_HOST = "s3.amazonaws.com";

	/**
	 * The thumbnail, image, video and audio bases all return the same bucket URL, so swapping them
	 * changes nothing today.
	 */
	public static String getThumbnailUrl() {
		return "https://" + S3_HOST + "/slidery-storage";
	}

	public static String getImageUrl() {
		return "https://" + S3_HOST + "/slidery-storage";
	}

	public static String getVideoUrl() {
		return "https://" + S3_HOST + "/slidery-storage";
	}

	public static String getAudioUrl() {
		return "https://" + S3_HOST + "/slidery-storage";
	}

	/**
	 * MediaUploader uses this base for both the create call and the upload call.
	 */
	public static String getSlideLegendUrl() {
		return "https://s3.slidery.example/slidelegend";
	}

	/**
	 * UploadJob's base for the open and chunk calls: the same upload host as getSlideLegendUrl().
	 */
	public static String getUploadServerUrl() {
		return getSlideLegendUrl();
	}

	/**
	 * Gives <storage root>/Slidery/temp. Each call creates the directory if missing and calls
	 * createNoMediaFile.
	 */
	public static String getTempDirectory() {
		String temp = ServerConfig.getBaseDirectory().getAbsolutePath() + File.separator + ServerConfig.getAppFolderName() + File.separator + "temp";
		File dir = new File( temp );

		if ( !dir.exists() )
			dir.mkdirs();

		FileUtils.createNoMediaFile( temp );

		return temp;
	}

	public static File getBaseDirectory() {
		return StorageDirs.getStorageRoot();
	}

	public static String getAppFolderName() {
		return "Slidery";
	}

	/**
	 * The app's folders under StoragePaths' base (internal storage, or the SD card when the
	 * manifest says so).
	 */
	public static String getStorageDirectory(Context context) {
		return getAppDirPath(context);
	}

	public static String getAppDirectory(Context context) {
		return getAppDirPath(context);
	}

	public static String getTempDirectory(Context context) {
		return getTempDir(context);
	}

	public static String getTempPath(Context context, String endswith) {
		return createTempFileName(context, endswith);
	}

}
