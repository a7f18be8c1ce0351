/*
 * Jackson-mapped root of the about JSON, holding the app list read from the "our_apps" key;
 * unknown keys are skipped and only annotated fields are mapped.
 */
package com.branero.aboutus.connections;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(getterVisibility= JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AboutResponse {

    @JsonProperty("our_apps")
    private List<App> ourApps;

    /**
     * Jackson needs this no-argument constructor; an object built this way and never filled keeps
     * ourApps null.
     */
    public AboutResponse(){

    }

    public List<App> getOurApps() {
        return ourApps;
    }
}
