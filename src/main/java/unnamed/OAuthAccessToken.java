package unnamed;

import com.tumblr.jumblr.JumblrClient;
import com.tumblr.jumblr.types.Blog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A Tumblr client signed with the user's OAuth token: the token holder and the API the posts call.
 */
public class OAuthAccessToken extends JumblrClient {

	private final String token;

	public OAuthAccessToken(String token, String secret) {
		super(TumblrLoginDialog.CONSUMER_KEY, TumblrLoginDialog.CONSUMER_SECRET, token, secret);
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	/** The signed-in user; a network call. */
	public Account getUser() {
		return new Account(user().getBlogs());
	}

	public Account getTumblrUser() {
		return getUser();
	}

	public void deletePost(String blogName, Long id) {
		postDelete(blogName, id);
	}

	public Long createPost(String blogName, Map<String, ?> params) throws IOException {
		return postCreate(blogName, params);
	}

	public void updatePost(String blogName, Long id, Map<String, ?> params) throws IOException {
		postEdit(blogName, id, params);
	}

	/** Reblogs a post into blogName; the new post, bound to this client. */
	public Post request(String blogName, Long id, String reblogKey, Map<String, ?> params) {
		com.tumblr.jumblr.types.Post reblog = postReblog(blogName, id, reblogKey, params);
		Post post = new Post();
		post.setApi(this);
		post.setPath(reblog.getBlogName());
		post.setId(reblog.getId());
		return post;
	}

	public void publish(Long id, String reblogKey) {
		like(id, reblogKey);
	}

	public void unpublish(Long id, String reblogKey) {
		unlike(id, reblogKey);
	}

	/** The user's blogs, each bound to this client. */
	public class Account {
		private final List<TumblrBlog> blogs = new ArrayList<TumblrBlog>();

		Account(List<Blog> blogs) {
			if (blogs != null) {
				for (Blog blog : blogs) {
					this.blogs.add(new TumblrBlog(OAuthAccessToken.this, blog));
				}
			}
		}

		public List<TumblrBlog> getBlogs() {
			return blogs;
		}
	}
}
