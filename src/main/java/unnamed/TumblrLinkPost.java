package unnamed;

import com.tumblr.jumblr.types.LinkPost;

/**
 * A Tumblr link post.
 */
public class TumblrLinkPost extends LinkPost {

	public void setUrl(String url) {
		setLinkUrl(url);
	}
}
