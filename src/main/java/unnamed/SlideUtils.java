/*
 * Helpers for slides, stories and their upload tickets: finding a local copy of a ticket's media,
 * building remote storage URLs from ticket ids, loading thumbnails and deciding readiness. A local
 * path is looked for first in the ticket's fileName, then in path fields of its transcoding
 * parameters, then through a TicketStore lookup that writes any found path back into the ticket.
 * Remote URLs place the ticket id in a four-level tree of two-character directories. The static
 * completedTicketIds set links markTicketCompleted to allTicketsReady.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.zaldaro.R;
import com.zaldaro.api.lib.data.ImageTranscodingParameters;
import com.zaldaro.api.lib.data.VideoTranscodingParameters;
import com.zaldaro.api.lib.domain.BackgroundAudio;
import com.zaldaro.api.lib.domain.MediaType;
import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.api.lib.domain.UploadTicket;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.obdarix.util.image.ThumbSize;
import org.obdarix.util.misc.DeserializeException;

public class SlideUtils {

	/**
	 * Appended to the ticket id before hashing, so the thumbnail falls in the same directory as
	 * the media, since that directory comes from the id's first eight characters.
	 */
	public static final String MINI_THUMB_SUFFIX = ".mini.jpg";
	private static final String LARGE_THUMB_SUFFIX = ".large.jpg";

	/**
	 * Ids of tickets whose stored size reached their total size. Nothing in this class removes
	 * entries, and every access synchronizes on the set itself.
	 */
	static final Set<String> completedTicketIds = new HashSet<String>();


	/**
	 * Tries sources in this order: the slide's local image file, then a video sidecar named
	 * fileName plus ".jpg", then a MediaStore thumbnail found through the TicketStore media id,
	 * and finally the audio placeholder. Decoding fills imageResult, whose bitmap becomes the
	 * drawable; recycle chooses a RecyclingDrawable over a plain BitmapDrawable. An exception in
	 * the file-based stage returns null at once, so the MediaStore stage is skipped.
	 */
	public static Drawable loadLocalThumbnail( Context context, Slide slide, int width, int height, ImageResult imageResult, boolean recycle ) {

		try {
			if ( slide == null )
				return null;

			if ( slide.image != null ) {
				String localImagePath = getLocalImagePath( context, slide );
				if ( localImagePath != null ) {
					File imageFile = new File( localImagePath );

					Uri uri = Uri.fromFile( imageFile );

					ImageDecoder.decode( context, uri, width, height, RestClient.getUrlFactory( context ), imageResult );

					return recycle ? new ImageCache.RecyclingDrawable( imageResult.bitmap ) : new BitmapDrawable( context.getResources(), imageResult.bitmap );
				}


			}

			if ( slide.video != null && slide.video.fileName != null ) {

				// The thumbnail is looked for beside the video file; for example, /x/clip.mp4
				// gives /x/clip.mp4.jpg.
				String thumbFile = slide.video.fileName + ".jpg";
				if ( isReadableFile( thumbFile ) ) {


					ImageDecoder.decode( context, Uri.fromFile( new File( thumbFile ) ), width, height, RestClient.getUrlFactory( context ), imageResult );

					return recycle ? new ImageCache.RecyclingDrawable( imageResult.bitmap ) : new BitmapDrawable( context.getResources(), imageResult.bitmap );
				}
			}


		}

		catch ( Exception ex ) {
			AnalyticsHelper.logError( "SlideThumb", "load local thumb exception.", ex );
			return null;
		}

		// Reached only with a non-null slide, because the null check above returns early.
		TicketStore store = null;

		try {
			try {
				store = TicketStore.open( context );
				// An image or video slide returns from inside this block whatever the outcome, so
				// the audio placeholder below applies only to slides with neither.
				if ( slide.image != null ) {


					Long id = store.findMediaId( slide.image );
					if ( id == null )
						return null;


					Drawable drawable = MediaStoreThumbnails.loadImageThumbnail( context.getContentResolver(), context.getResources(), id, 1 );
					if ( drawable != null )
						return drawable;

					return null;
				}

				else if ( slide.video != null ) {

					Long id = store.findMediaId( slide.video );
					if ( id == null )
						return null;


					return MediaStoreThumbnails.loadVideoThumbnail( context.getContentResolver(), context.getResources(), id, 1 );



				}
			}

			finally {
				// The store is closed before the audio check, which does not need the database.
				TicketStore.closeDatabase( store );
			}

			if ( slide.audio != null ) {
				return context.getResources().getDrawable( R.drawable.audio_slide );
			}

		}

		catch ( Exception ex ) {
			AnalyticsHelper.logError( "SlideThumb", "load local thumb exception.", ex );
		}

		return null;
	}
	/**
	 * Prefers the path held in the image parameters' format field, then resolveLocalPath; each
	 * candidate must be an existing non-empty file. Unreadable parameters are logged and the
	 * method falls through to resolveLocalPath.
	 */
	public static String getLocalImagePath( Context context, Slide slide ) {

		if ( slide != null && slide.image != null ) {
			ImageTranscodingParameters p = null;
			try {
				p = slide.image.getImageParameters();
			}

			catch ( DeserializeException ex ) {
				AnalyticsHelper.logError( "UTILS", "image_local_path error: " + ex.getMessage() );
			}

			if ( p != null && isReadableFile( p.format ) )
				return p.format;

			String local = resolveLocalPath( context, slide.image );
			if ( isReadableFile( local ) )
				return local;
		}

		return null;
	}

	public static boolean hasMedia( Slide slide ) {
		return slide != null
			&& (slide.image != null || slide.video != null || slide.audio != null);
	}

	/**
	 * A null slide gives true; otherwise the result is allTicketsReady applied to the slide's
	 * image, video and audio tickets.
	 */
	public static boolean isSlideMissing( Context context,Slide slide ) {
		return slide == null ? true : allTicketsReady( context,  slide.image, slide.video, slide.audio );
	}

	/**
	 * Records the id only when totalSize equals storedSize, for example 2048 and 2048; a partial
	 * upload such as 1024 of 2048 is not recorded.
	 */
	public static final void markTicketCompleted( UploadTicket ticket ) {
		if ( ticket.totalSize.equals( ticket.storedSize ) ) {
			synchronized ( SlideUtils.completedTicketIds ) {
				completedTicketIds.add( ticket.ticketId );
			}
		}
	}

	/**
	 * Returns "" instead of throwing when serialization fails.
	 */
	public static String toJson( Object j ) {
		String s = "";
		try {
			s = JsonMapper.createMapper().writeValueAsString( j );
		}

		catch ( Exception ex ) {
			AnalyticsHelper.logError( "JSON", "Object to json exception", ex );
		}

		return s;
	}

	/**
	 * Returns false as soon as a non-null ticket that is not in completedTicketIds either fails
	 * its type check or has a non-empty local file found by resolveLocalPath. Image tickets fail
	 * when their parameters are not progressive, video tickets when fastStart is false. Otherwise
	 * the result is true, including for no arguments or only nulls. Because resolveLocalPath may
	 * write a found path into fileName, this check can modify the tickets.
	 */
	public static boolean allTicketsReady( Context context, UploadTicket... tickets ) {

		for( UploadTicket t: tickets ) {

			if (t != null) {
				
				synchronized ( SlideUtils.completedTicketIds ) {
					AnalyticsHelper.logDebug("TICKET","ID="+t.ticketId);
					if (SlideUtils.completedTicketIds.contains(t.ticketId))
						continue;

				}
				
				// Audio tickets and any other type skip the parameter checks and go straight to
				// the local-file test.
				switch ( t.mediaType ) {
					case Audio:
						break;
					case Image:
						ImageTranscodingParameters ip = null;
						try {
							ip = t.getImageParameters();
						}
	
						catch ( DeserializeException ex ) {
							AnalyticsHelper.logError( "UTILS", "complete error: " + ex.getMessage() );
						}
	
						// tickets without readable parameters are skipped
						if ( ip == null )
							continue;

						if ( !ip.progressive )
							return false;
	
						break;
					case Video:
						VideoTranscodingParameters vp = null;
						try {
							vp = t.getVideoParameters();
						}
	
						catch ( DeserializeException ex ) {
							AnalyticsHelper.logError( "UTILS", "complete error: " + ex.getMessage() );
						}
	
						// As with images, a video ticket whose parameters can't be read is skipped
						// entirely, including the local-file test.
						if ( vp == null )
							continue;

						if ( !vp.fastStart )
							return false;
	
						break;
					default:
						break;
				}
	
				String path = resolveLocalPath( context, t );
				if ( null != path ) {
					File f = new File( path );
					if ( f.isFile() && 0 < f.length() )
						return false;
				}
			}


		}

		return true;
	}

	/**
	 * When fileName is set, only that path is checked, with no store lookup even if the file is
	 * missing. Without a fileName, the path from TicketStore is checked and, if it is a non-empty
	 * file, saved into t.fileName. A null ticket gives false.
	 */
	public static boolean ensureLocalFile( Context context, UploadTicket t ) {

		if ( t != null ) {
			if ( t.fileName != null ) {
				File f = new File( t.fileName );
				return f.isFile() && 0 < f.length();
			}

			else {
				TicketStore storage = null;
				try {
					storage = TicketStore.open( context );
					String s = storage.findPathByTicket( t );
					if ( null != s ) {
						File f = new File( s );
						if ( f.isFile() && 0 < f.length() ) {
							t.fileName = s;
							return true;
						}
					}
				}

				finally {
					TicketStore.closeDatabase( storage );
				}
			}
		}

		return false;
	}

	/**
	 * A path counts only if it names a regular file of at least one byte; directories and empty
	 * files give false.
	 */
	public static boolean isNonEmptyFile( String path ) {
		if ( path != null ) {
			File f = new File( path );
			return f.isFile() && 0 < f.length();
		}

		return false;
	}


	/**
	 * Returns the first non-empty file among these candidates in order. First is t.fileName. Next,
	 * only for status-1 tickets whose fileName is set but unusable, comes the image parameters'
	 * format or the video parameters' codec. Last is the path the TicketStore holds, which also
	 * overwrites t.fileName. A ticket without a fileName goes straight to the store, and each call
	 * opens and closes the store.
	 */
	public static String resolveLocalPath( Context context, UploadTicket t ) {

		if ( t != null ) {



			if ( t.fileName != null ) {
				if ( isNonEmptyFile( t.fileName ) )
					return t.fileName;
				else {
					// recover the path from the ticket parameters
					if ( 1 == t.status ) {
						if ( MediaType.Image == t.mediaType ) {
							try {
								ImageTranscodingParameters ip = t.getImageParameters();
								if ( null != ip && isNonEmptyFile( ip.format ) )
									return ip.format;
							}

							catch ( DeserializeException ex ) {
								// just ignore
							}
						}

						else if ( MediaType.Video == t.mediaType ) {
							try {
								VideoTranscodingParameters vp = t.getVideoParameters();
								if ( null != vp && isNonEmptyFile( vp.codec ) )
									return vp.codec;
							}

							catch ( DeserializeException ex ) {
								// just ignore
							}
						}
					}
				}
			}

			TicketStore storage = null;
			try {
				storage = TicketStore.open( context );
				String s = storage.findPathByTicket( t );
				if ( null != s ) {
					File f = new File( s );
					if ( f.isFile() && 0 < f.length() ) {
						t.fileName = s;
						return s;
					}
				}
			}

			finally {
				TicketStore.closeDatabase( storage );
			}
		}

		return null;
	}

	/**
	 * Splits the first eight characters into four two-character directories; for example,
	 * "0123456789ab" gives "01/23/45/67". An id shorter than eight characters throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String toHashedDirPath( String ticket_id ) {
		return ticket_id.substring( 0, 2 ) + "/" + ticket_id.substring( 2, 4 ) + "/" + ticket_id.substring( 4, 6 ) + "/" + ticket_id.substring( 6, 8 );
	}

	/**
	 * Appends the rest of the name after the eighth character; for example, "0123456789ab.mp4"
	 * gives "01/23/45/67/89ab.mp4".
	 */
	public static String toHashedPath( String neutralTicket ) {
		return toHashedDirPath( neutralTicket ) + "/" + neutralTicket.substring( ( 2 + 2 + 2 + 2 ) );
	}

	/**
	 * Uses the image ticket, else the video ticket, and returns null when the slide has neither.
	 * The suffix is added before hashing, so id "0123456789ab.jpg" with MINI gives the image URL
	 * plus "/01/23/45/67/89ab.jpg.mini.jpg". Any size other than MINI selects the large suffix.
	 */
	public static String getThumbnailUrl( Slide slide, ThumbSize ts ) {
		UploadTicket t = slide.image != null ? slide.image : slide.video != null ? slide.video : null;
		return (t != null) ?
			ServerConfig.getImageUrl() + "/" + toHashedPath( t.ticketId + (ts == ThumbSize.MINI ? SlideUtils.MINI_THUMB_SUFFIX : LARGE_THUMB_SUFFIX) ) :
			null;
	}

	public static String getLargeThumbUrl( Slide slide ) {
		UploadTicket t = slide.image != null ? slide.image : slide.video != null ? slide.video : null;
		return (t != null) ?
			ServerConfig.getImageUrl() + "/" + toHashedPath( t.ticketId + LARGE_THUMB_SUFFIX ) :
			null;
	}

	public static String getMiniThumbUrl( Slide slide ) {
		UploadTicket t = slide.image != null ? slide.image : slide.video != null ? slide.video : null;
		return (t != null) ?
			ServerConfig.getImageUrl() + "/" + toHashedPath( t.ticketId + MINI_THUMB_SUFFIX ) :
			null;
	}

	/**
	 * Returns the local copy when resolveLocalPath finds a non-empty file, otherwise the URL from
	 * getLocalVideoPath; a slide without a video ticket gives null.
	 */
	public static String getVideoPath( Context context, Slide slide ) {
		UploadTicket t = slide.video;
		if ( t == null )
			return null;

		String localPath = SlideUtils.resolveLocalPath( context, t );
		AnalyticsHelper.logInfo( "LOCAL_PATH", localPath );

		if ( isReadableFile( localPath ) ) {
			AnalyticsHelper.logDebug( "Slidery", "Video LOCAL for slide " + slide.index + ", " + slide.text );
			return localPath;
		}

		AnalyticsHelper.logDebug( "Slidery", "Video REMOTE: " + slide.text );
		return getLocalVideoPath( t );
	}

	public static String getLocalVideoPath( UploadTicket t ) {
		return ServerConfig.getAudioUrl() + "/" + toHashedPath( t.ticketId + ".mp4" );
	}

	/**
	 * Returns the first slide with an image or video ticket that has isCover set. Failing that, it
	 * returns the first slide with such a ticket, and failing that, the first slide of all. A null
	 * story, null slides or an empty list give null.
	 */
	public static Slide findPrimarySlide( Story story ) {
		Slide primary = null;
		Slide p = null;

		if ( story != null && story.slides != null && story.slides.size() > 0 ) {
			primary = story.slides.size() > 0 ? story.slides.get( 0 ) : null;

			for ( Slide i: story.slides ) {
				UploadTicket t = i.image != null ? i.image : i.video != null ? i.video : null;
				if ( t != null ) {
					if ( p == null )
						p = i;

					if ( i.isCover != null && i.isCover ) {
						return i;
					}
				}
			}

			if ( p != null && primary != p )
				primary = p;
		}

		return primary;
	}

	/**
	 * Sets index to 0, 1, 2 and so on in list order; a null story or slide list throws.
	 */
	public static void numberSlides( Story story ) {
		long index = 0;
		for ( Slide i: story.slides ) {
			i.index = index++;
		}
	}

	/**
	 * Uses the same local-first rule as getVideoPath, but the remote URL is built from
	 * ServerConfig.getVideoUrl() and the id plus ".mp3".
	 */
	public static String getAudioPath( Context context, Slide slide ) {
		UploadTicket t = slide.audio;

		if ( t == null )
			return null;

		String localPath = SlideUtils.resolveLocalPath( context, t );
		if ( null != localPath ) {
			File f = new File( localPath );
			if ( f.isFile() && 0 < f.length() ) {
				AnalyticsHelper.logDebug( "Slidery", "Audio LOCAL for slide " + slide.index + ", " + slide.text );
				return localPath;
			}
		}

		AnalyticsHelper.logDebug( "Slidery", "Audio REMOTE: " + slide.text );
		return ServerConfig.getVideoUrl() + "/" + toHashedPath( t.ticketId + ".mp3" );
	}

	/**
	 * Splits milliseconds into hours, minutes, seconds and milliseconds; for example, 3723456
	 * gives "01:02:03.456". Hours do not wrap, so 360000000 gives "100:00:00.000".
	 */
	public static String formatMillis( int mills ) {
		int ms = mills % 1000;
		int s = mills / 1000;
		int m = (s / 60) % 60;
		int h = s / 3600;
		s = s % 60;
		return String.format( "%02d", h ) + ":" + String.format( "%02d", m ) + ":" + String.format( "%02d", s ) + "." + String.format( "%03d", ms );
	}

	public static boolean isReadableFile( String path ) {
		if ( path != null && path != null ) {
			File f = new File( path );
			return f.isFile() && 0 < f.length();
		}
		return false;
	}

	/**
	 * Opens the store, reads through refreshTicketFrom and closes the store even when the lookup
	 * throws.
	 */
	public static UploadTicket refreshTicket( Context context, UploadTicket ticket ) {
		TicketStore ticketStore = null;

		try {

			ticketStore = TicketStore.open( context );

			return refreshTicketFrom( ticketStore, ticket );
		}

		finally {
			TicketStore.closeDatabase( ticketStore );
		}
	}

	/**
	 * Returns the store's copy for this ticket id when one exists, otherwise the given ticket; a
	 * null store or ticket also returns the input.
	 */
	public static UploadTicket refreshTicketFrom( TicketStore ticketStore, UploadTicket ticket ) {
		UploadTicket t = ticket;
		if ( ticketStore != null && ticket != null ) {
			t = ticketStore.findByTicket( ticket.ticketId );

			if ( t == null )
				t = ticket;
		}

		return t;
	}

	/**
	 * An image ticket wins over a video ticket; audio tickets are not considered.
	 */
	public static UploadTicket getSlideTicket( Slide slide ) {
		UploadTicket t = null;
		if ( slide != null ) {
			if ( slide.image != null )
				t = slide.image;

			else if ( slide.video != null )
				t = slide.video;
		}

		return t;
	}

	/**
	 * Works like formatMillis without the millisecond part and truncates rather than rounds, so
	 * 1999 gives "00:00:01".
	 */
	public static String formatDuration( long mills ) {

		long s = mills / 1000;
		long m = (s / 60) % 60;
		long h = s / 3600;
		s = s % 60;
		return String.format( "%02d", h ) + ":" + String.format( "%02d", m ) + ":" + String.format( "%02d", s );
	}

	/**
	 * Builds a ticket for the file at v_Path and attaches it to e. A Slide receives it in the
	 * field that matches v_MediaType; a Story receives it as backgroundAudio.ticket, with a
	 * BackgroundAudio created first if absent. A null e gives null, and any other type gets a
	 * ticket that is returned but attached nowhere.
	 */
	public static UploadTicket createTicket( Object e, String v_Extension, MediaType v_MediaType, String v_Path, Long offset ) {
		UploadTicket t = null;
		if ( e != null ) {
			t = new UploadTicket();
			String ext = v_Extension.toLowerCase();
			// The id is 32 hex characters from a random UUID without dashes, then a dot and the
			// lower-cased extension, so toHashedPath always has at least eight characters to
			// split.
			t.ticketId = UUID.randomUUID().toString().replace( "-", "" ) + "." + ext;

			// File.length() returns 0 for a missing file, which then makes totalSize 0.
			double size = new File( v_Path ).length();

			t.totalSize = ( long ) size;
			t.storedSize = 0L;

			t.mediaType = v_MediaType;
			t.status = 1;

			t.setOffset( offset );
			t.fileName = v_Path;
			t.errorText = ext;

			if ( e instanceof Slide ) {
				Slide slide = (Slide) e;

				switch ( v_MediaType ) {
					case Audio:
						slide.audio = t;
						break;

					case Image:
						slide.image = t;
						break;

					case Video:
						slide.video = t;
						break;
				}
			}

			else if ( e instanceof Story ) {
				Story story = (Story) e;
				if ( story.backgroundAudio == null )
					story.backgroundAudio = new BackgroundAudio();

				story.backgroundAudio.ticket = t;
			}
		}

		return t;
	}

	public static boolean isStoryCached( Context v_Context, Story story ) {
		return StoryService.getInstance( v_Context ).isModified( story );
	}

	public static String getStoryLargeThumbUrl( Story story ) {

		Slide slide = findPrimarySlide( story );

		return slide != null ? getLargeThumbUrl( slide ) : null;
	}

	public static String getStoryMiniThumbUrl( Story story ) {

		Slide slide = findPrimarySlide( story );

		return slide != null ? getMiniThumbUrl( slide ) : null;
	}

	/**
	 * Compares every source slide with every target slide, so tickets match by id whatever the
	 * slide order; background audio tickets are compared once when both exist.
	 */
	public static void copyTicketStates( Story targetStory, Story sourceStory ) {
		if ( sourceStory != null && targetStory != null ) {
			List<Slide> source = sourceStory.slides;
			List<Slide> target = targetStory.slides;

			if ( source != null && target != null ) {

				for ( Slide sourceSlide: source ) {
					for ( Slide targetSlide: target ) {
						copyTicketIfSame( sourceSlide.image, targetSlide.image );
						copyTicketIfSame( sourceSlide.video, targetSlide.video );
						copyTicketIfSame( sourceSlide.audio, targetSlide.audio );
					}
				}

				if ( sourceStory.backgroundAudio != null && targetStory.backgroundAudio != null && sourceStory.backgroundAudio.ticket != null && targetStory.backgroundAudio.ticket != null ) {
					copyTicketIfSame( sourceStory.backgroundAudio.ticket, targetStory.backgroundAudio.ticket );
				}

			}
		}
	}

	/**
	 * Acts only when both tickets have equal non-null ids, then passes a, b and a's status to
	 * UploadTicket.copyTicket.
	 */
	private static void copyTicketIfSame( UploadTicket a, UploadTicket b ) {
		if ( b != null && ( a != null && ( a.ticketId != null && b.ticketId != null && a.ticketId.equals( b.ticketId ) ) ) ) {
			UploadTicket.copyTicket( a, b, a.status );
		}
	}

}
