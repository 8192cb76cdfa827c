package unnamed;

import com.tumblr.jumblr.types.Photo;
import com.tumblr.jumblr.types.PhotoPost;

import java.io.IOException;

/**
 * A Tumblr photo post whose body is the HTML caption.
 */
public class TumblrPost extends PhotoPost {

	public void setBody(String html) {
		setCaption(html);
	}

	public void addPhoto(Photo photo) {
		setPhoto(photo);
	}

	public void publish() throws IOException {
		setState("published");
		save();
	}
}
