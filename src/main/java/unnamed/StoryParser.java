/*
 * Reads a JSON array of stories and indexes them by storyId. Each call replaces the stored map,
 * and a repeated id keeps the later story in the array.
 */
package unnamed;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zaldaro.api.lib.domain.Story;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

public class StoryParser {
    Map<Long, Story> storiesById;

    public Map<Long, Story> parseStories(final InputStream is) throws ParserConfigurationException, IOException {
        storiesById = new HashMap<Long, Story>();
        final Story[] stories = JsonMapper.createMapper().readValue(is, new TypeReference<Story[]>() {
        });
        for (final Story story : stories) {
            storiesById.put(story.storyId, story);
        }
        return storiesById;
    }
}
