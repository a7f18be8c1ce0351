/*
 * Describes one downloadable offline map in an update reply: its name, download url, version and
 * size, set by Jackson from matching keys. Unknown keys are ignored, getters are not
 * auto-detected, and the class offers read access only.
 */
package com.branero.metro.app.connections.updates;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility= JsonAutoDetect.Visibility.NONE)
public class OfflineMapData {

    @JsonProperty("name")
    private String name;

    @JsonProperty("url")
    private String url;

    @JsonProperty("version")
    private int version;

    @JsonProperty("size")
    private int size;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getVersion() {
        return version;
    }

    public int getSize() {
        return size;
    }
}
