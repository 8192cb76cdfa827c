/*
 * A post whose save params add the quote text, its source and type "quote" to Post's params; saves
 * go through SafePost, which swallows IOException.
 */
package unnamed;

import java.util.Map;

public class QuotePost extends SafePost {

	private String quote;
	private String source;
	
	public String getQuote() {
		return quote;
	}

	public String getSource() {
		return source;
	}

	public void setQuote(String quote) {
		this.quote = quote;
	}

	public void setSource(String source) {
		this.source = source;
	}

	@Override
	protected Map<String, Object> toParams() {
		Map<String, Object> map = super.toParams();
		map.put("quote", quote);
		map.put("source", source);
		map.put("type", "quote");
		return map;
	}
}
