/*
 * Holds a post's fields and forwards delete, publish, unpublish, custom requests and saves to the
 * inherited api. These calls use the post's path, id and account key. save creates the post when
 * id is null and keeps the returned id; otherwise it updates the post. Either way it sends the map
 * from toParams, which subclasses extend with their own fields.
 */
package unnamed;

import android.text.TextUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Post extends ApiHolder {

	/**
	 * Null until save creates the post, which then stores the returned id.
	 */
	private Long id;
	private String title;
	private String accountKey;
	private String path;
	private String sourceUrl;
	private String caption;
	private Long parentId;
	private String state;
	private String format;
	private String date;
	private List<String> tags;
	private Boolean commentsEnabled;
	private Boolean featured;
	private String excerpt;
	private String summary;
	private Boolean visible;
	private String slug;
	private Long lastModified;
	private String thumbnail;
	private Long timestamp;
	private List<Attachment> attachments;

	public Post() {
	}

	public String getTitle() {
		return title;
	}

	public Boolean isVisible() {
		return visible;
	}

	public String getSummary() {
		return summary;
	}

	public String getExcerpt() {
		return excerpt;
	}

	public Boolean isFeatured() {
		return featured;
	}

	public Boolean isCommentsEnabled() {
		return commentsEnabled;
	}

	public String getFormat() {
		return format;
	}

	public String getState() {
		return state;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public List<String> getTags() {
		return tags;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public String getDate() {
		return date;
	}

	public Long getParentId() {
		return parentId;
	}

	public String getCaption() {
		return caption;
	}

	public Long getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public String getAccountKey() {
		return accountKey;
	}

	public String getSlug() {
		return slug;
	}

	public Long getLastModified() {
		return lastModified;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	/**
	 * Needs api set through setApi first.
	 */
	public void delete() {
		api.deletePost(path, id);
	}

	/**
	 * Sends this post's id and account key with the given params; the returned Post comes from
	 * api.
	 */
	public Post request(String method, Map<String, ?> params) {
		return api.request(method, id, accountKey, params);
	}

	/**
	 * Same call with null params.
	 */
	public Post requestSimple(String method) {
		return request(method, null);
	}

	public void publish() {
		api.publish(id, accountKey);
	}

	public void unpublish() {
		api.unpublish(id, accountKey);
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setSlug(String slug) {
		this.slug = slug;
	}

	/**
	 * Formats as year/month/day hour:minute:second on a 24-hour clock in GMT, then stores the
	 * text. A new formatter per call means none is shared between threads.
	 */
	public void setDate(Date date) {
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		setDate(dateFormat.format(date));
	}


	public void setState(String state) {
		this.state = state;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public void addTag(String tag) {
		// The list is created on the first add; duplicates are kept.
		if (tags == null) tags = new ArrayList<String>();
		tags.add(tag);
	}

	public void removeTag(String tag) {
		// Removes only the first equal entry; with no list it does nothing.
		if (tags != null) tags.remove(tag);
	}

	/**
	 * A null id means new: createPost returns the id, which is kept so the next save updates
	 * instead.
	 */
	public void save() throws IOException {
		if (id == null) {
			id = api.createPost(path, toParams());
		}
		else {
			api.updatePost(path, id, toParams());
		}
	}

	/**
	 * Sends only state, tags, format, slug and date; title, caption and the other fields are not
	 * included.
	 */
	protected Map<String, Object> toParams() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("state",  state);
		map.put("tags", joinTags());
		map.put("format", format);
		map.put("slug", slug);
		map.put("date", date);
		return map;
	}

	private String joinTags() {
		// Null tags give an empty string; tags a and b give "a,b".
		return tags == null ? "" : TextUtils.join(",", tags.toArray(new String[] {}));
	}

	@Override
	public String toString() {
		// A new Post prints as [unnamed.Post (null:null)].
		return "[" + getClass().getName() + " (" + path + ":" + id + ")]";
	}
}
