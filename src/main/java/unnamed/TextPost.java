/*
 * A text post whose save params add title, body and type "text". Its title field is separate from
 * Post's and is read through getTextTitle, not getTitle.
 */
package unnamed;

import java.util.Map;

public class TextPost extends SafePost {

	private String title;
	private String body;

	public String getTextTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setBody(String body) {
		this.body = body;
	}

	@Override
	protected Map<String, Object> toParams() {
		Map<String, Object> map = super.toParams();
		map.put("title", title);
		map.put("body", body);
		map.put("type", "text");
		return map;
	}
}
