package unnamed;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Useful methods to work with JSON and OBJECT values.
 *
 * @param <T> type of object being mapped to.
 */
public class JsonMapper<T> {
    private TypeReference<T> typeReference;

    public JsonMapper(TypeReference<T> typeReference) {
        this.typeReference = typeReference;
    }

    /**
     * Creates the Jackson object mapper. The resulting type has FAIL_ON_UNKNOWN_PROPERTIES disabled.
     *
     * @return the object mapper.
     */
    public static ObjectMapper createMapper() {
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Maps OBJECT to JSON string in a quiet way.
     *
     * @param object OBJECT to be mapped, not null.
     * @return String with the JSON representation of the OBJECT, not null.</br>Using <code>"exception"</code> as value if error generates on serialization.
     */
    public static String toJson(Object object) {
        String resultJSON = "exception";
        try {
            resultJSON = new ObjectMapper().writerFor(object.getClass()).writeValueAsString(object);
        } catch (Exception ex) {
            AnalyticsHelper.logError("toJSON", ex.getMessage(), ex);
        }
        return resultJSON;
    }

    /**
     * Read a value from an InputStream.
     *
     * @return An OBJECT of type T instantiated
     */
    public Object readValue(InputStream stream) throws JsonParseException,
            JsonMappingException, IOException {
        return createMapper().readValue(stream, typeReference);
    }

    /**
     * Read a value from a String
     *
     * @param content the string to parse
     * @return An OBJECT of type T instantiated
     */
    public T fromJson(String content) throws JsonParseException, JsonMappingException, IOException {
        return createMapper().readValue(content, typeReference);
    }
}
