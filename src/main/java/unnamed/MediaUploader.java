/*
 * Uploads one local file inside a scheduled task, using two HTTP steps. First, a GET creates an
 * upload ticket for the file's type, extension and size. Second, a multipart POST sends the whole
 * file under that ticket's id. The file comes from v_Path, or from a copy made by
 * ImageCache.downloadToFile when a Uri is given. The ticket and an error string are then handed to
 * the listener through mainHandler.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.fasterxml.jackson.core.type.TypeReference;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;
import com.zaldaro.api.lib.domain.MediaType;
import com.zaldaro.api.lib.domain.UploadTicket;

import java.io.File;

import org.obdarix.util.rest.JsonCall;
import org.obdarix.util.rest.exceptions.RestException;
import org.obdarix.util.rest.i18n.Localizator;

/**
 * Runs one upload as a scheduled task and reports the outcome to an UploadListener.
 */
public class MediaUploader
extends RequestManager {

	private static final int REQUEST_UPLOAD = 2000;

	public MediaUploader() {
		super( ServerConfig.getApiUrl() );
	}

	public interface UploadListener {

		void onUploadFinished( String id, UploadTicket ticket, String error );

	}

	/**
	 * Returns the new task's id at once; the listener later receives the same id, so callers can
	 * match each result to its call.
	 */
	public String startUpload( final Context context, final String v_AuthToken, final MediaType v_MediaType, final Uri v_Uri, final String v_Path,
		final MediaUploader.UploadListener listener ) {


		return new RequestManager.ScheduledTask( context, REQUEST_UPLOAD ) {


			@Override
			public void run() {
				UploadTicket t = null;
				String error = null;
				try {
					synchronized ( this ) {
						JsonCall request = new JsonCall( context );

						try {
							String fullPath = v_Path;
							// A non-null Uri takes precedence over v_Path, and the downloaded
							// copy's path then supplies the size, the extension and the upload
							// body.
							if ( null != v_Uri )
								fullPath = ImageCache.downloadToFile( context, v_Uri );

							File sourceFile = new File( fullPath );

							long length = sourceFile.length();
							AnalyticsHelper.logError( "", "length = " + length );

							String url = ServerConfig.getSlideLegendUrl() + "/api/upload/create?access_token=" + v_AuthToken +
								"&type=" + v_MediaType + "&extension=" + MimeTypeMap.getFileExtensionFromUrl( fullPath ) +
								"&size=" + length;

							t = request.get( url, new TypeReference<UploadTicket>() {} ).result;

							// This is always zero, so every upload sends the file from its first
							// byte, and start, length and total describe the whole file.
							long from_server = 0L;

							url = ServerConfig.getSlideLegendUrl() + "/upload?start=" + from_server + "&length=" + length + "&type=" + v_MediaType + "&total=" + length;

							JsonCall uploadRequest = new JsonCall( context );

							RequestBody multipartBody = new MultipartBuilder()
								.type( MultipartBuilder.FORM )
								.addPart(
									Headers.of( "Content-Disposition", "form-data; name=\"" + t.ticketId + "\"; filename=\"" + t.ticketId + "\"" ),
									new ProgressRequestBody( sourceFile, 0, length, "application/octet-stream", new ProgressRequestBody.ProgressListener() {


										@Override
										public void onProgress( long bytes ) {
											// Progress is logged as a percentage: for example, 512
											// of 2048 bytes gives 25.0. For an empty file the
											// float division gives NaN instead of throwing.
											AnalyticsHelper.logInfo( "PROGRESS", "" + ( bytes / ( float ) length )*100F );
										}


									} ) ).build();


							Object result = uploadRequest.post( url, null,
								multipartBody,
								new Headers.Builder().add( "X-Zaldaro-Version", "2" ).build() ).result;
							String json = null;

							// Only a byte[] result is decoded; any other result leaves json null,
							// which leads into the error branch.
							if ( result instanceof byte[] )
								json = new String( (byte[]) result, "UTF-8" );


							AnalyticsHelper.logDebug( "UPLOAD RESULT", json == null ? null : json );
							// Success requires this exact substring, so a reply with other spacing
							// or key order takes the error branch. On success, storedSize is set
							// to the full file length.
							if ( json != null && json.contains( "{\"status\":0}" ) ) {
								t.storedSize = length;
							}

							else
								throw new RestException( Localizator.Id.api_error, json );
						}

						finally {
							// Resets only the ticket-creation call, whether or not the upload
							// succeeded.
							request.reset();
						}

					}

				}

				catch ( Exception ex ) {
					AnalyticsHelper.logError( "LOAD_SETTINGS", ex.getMessage(), ex );
					// Network failures become the localized network_error text; any other failure
					// uses the exception's own message, which may be null.
					error = NetworkErrors.isNetworkError( ex ) ? Localizator.getMessageFormat( Localizator.Id.network_error ) : ex.getMessage();
				}

				// this is final
				final UploadTicket ticket = t;
				final String s_error = error;

				// The listener runs through mainHandler, not on the task's thread. On success the
				// error is null. The ticket can still be non-null alongside an error when the
				// failure came after the ticket was created.
				mainHandler.post(
					new Runnable() {
						@Override
						public void run() {
							if ( listener != null ) {
								listener.onUploadFinished( taskId, ticket, s_error );
							}
						}
					} );

			}

		}.taskId;
	}

}
