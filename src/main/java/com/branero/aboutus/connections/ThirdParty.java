package com.branero.aboutus.connections;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Bound from one entry of "third_parties"; Serializable so it can travel as an intent extra.
 */
@JsonAutoDetect(getterVisibility= JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThirdParty implements Serializable {

    /**
     * Kept at 1 so an object serialized into an extra reads back as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Getter detection is off, so the fields are bound directly and their names must match the
     * JSON keys.
     */
    @JsonProperty("name")
    private String name;

    @JsonProperty("url")
    private String url;

    @JsonProperty("copyright")
    private String copyright;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getCopyright() {
        return copyright;
    }
}
