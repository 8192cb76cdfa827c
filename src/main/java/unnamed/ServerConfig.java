package unnamed;

import java.io.File;

/**
 * Endpoints and storage paths. The system property zaldaro.server (a base such as
 * http://127.0.0.1:8080) points every endpoint at that one local server, told apart by path:
 * /v1 the API, /slidelegend the upload host, /storage the media; unset, the given hosts stay. The
 * flags are compile-time constants.
 */
public class ServerConfig
extends StoragePaths {

	public static final boolean IS_DEBUG = false;
	static final boolean IS_TEST_MODE = false;

	public static final String REGISTER_URL = "http://webportal.slidery.example/Account/Register";
	public static final String STORAGE_URL = "https://s3.slidery.example";

	public static final int TIMEOUT_SECONDS = 30;

	public static final String SERVER_PROPERTY = "zaldaro.server";

	static String getLocalServer() {
		return System.getProperty( SERVER_PROPERTY );
	}

	public static String getApiUrl() {
		if ( getLocalServer() != null )
			return getLocalServer() + "/v1";
		return "https://api.slidery.example";
	}

	static final String S3_HOST = "s3.amazonaws.com";

	/**
	 * The thumbnail, image, video and audio bases all return the same bucket URL, so swapping them
	 * changes nothing today.
	 */
	public static String getThumbnailUrl() {
		if ( getLocalServer() != null )
			return getLocalServer() + "/storage";
		return "https://" + S3_HOST + "/slidery-storage";
	}

	public static String getImageUrl() {
		if ( getLocalServer() != null )
			return getLocalServer() + "/storage";
		return "https://" + S3_HOST + "/slidery-storage";
	}

	public static String getVideoUrl() {
		if ( getLocalServer() != null )
			return getLocalServer() + "/storage";
		return "https://" + S3_HOST + "/slidery-storage";
	}

	public static String getAudioUrl() {
		if ( getLocalServer() != null )
			return getLocalServer() + "/storage";
		return "https://" + S3_HOST + "/slidery-storage";
	}

	/**
	 * MediaUploader uses this base for both the create call and the upload call.
	 */
	public static String getSlideLegendUrl() {
		if ( getLocalServer() != null )
			return getLocalServer() + "/slidelegend";
		return "https://s3.slidery.example/slidelegend";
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
		return StorageDirs.getExternalDir();
	}

	public static String getAppFolderName() {
		return "Slidery";
	}


}
