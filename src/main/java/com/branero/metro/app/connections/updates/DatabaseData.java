/*
 * Carries the database entry of an update reply: version, download url, size and model number,
 * bound by Jackson from same-named keys. Unknown keys are ignored and getter detection is off, so
 * only the annotated fields map.
 */
package com.branero.metro.app.connections.updates;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility= JsonAutoDetect.Visibility.NONE)
public class DatabaseData {

    @JsonProperty("version")
    private int version;

    @JsonProperty("url")
    private String url;

    @JsonProperty("size")
    private int size;

    @JsonProperty("model")
    private int model;

    public int getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public int getSize() {
        return size;
    }

    public int getModel() {
        return model;
    }

}
