package unnamed;

import com.tumblr.jumblr.types.Blog;
import com.tumblr.jumblr.types.Post;

import java.util.List;
import java.util.Map;

/**
 * One of the user's Tumblr blogs: its name, its posts and new posts to it.
 */
public class TumblrBlog {

	private final OAuthAccessToken client;
	private final Blog blog;

	TumblrBlog(OAuthAccessToken client, Blog blog) {
		this.client = client;
		this.blog = blog;
	}

	public String getName() {
		return blog.getName();
	}

	@Override
	public String toString() {
		return getName();
	}

	public List<Post> posts(Map<String, ?> options) {
		return client.blogPosts(blog.getName(), options);
	}

	/** A new, unsaved post of the given type on this blog. */
	public <T extends Post> T newPost(Class<T> type) throws IllegalAccessException, InstantiationException {
		return client.newPost(blog.getName(), type);
	}

	public <T extends Post> T createPost(Class<T> type) throws IllegalAccessException, InstantiationException {
		return newPost(type);
	}
}
