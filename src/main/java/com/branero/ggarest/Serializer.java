package com.branero.ggarest;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;

/**
 * JSON conversion with Jackson 1.x. Unknown properties still fail unless the model class is
 * annotated with @JsonIgnoreProperties(ignoreUnknown = true).
 */
public class Serializer {

    /**
     * One mapper, reused for every conversion.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public <T> T fromString(String json, Class<T> clazz) throws IOException {
        // null becomes an IOException, so callers handle it like any parse failure.
        if (json == null) {
            throw new IOException("No JSON to parse");
        }
        return mapper.readValue(json, clazz);
    }

    public String fromObject(Object obj) throws IOException {
        return mapper.writeValueAsString(obj);
    }
}
