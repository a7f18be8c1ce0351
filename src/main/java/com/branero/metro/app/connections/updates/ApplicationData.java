/*
 * Holds the application part of an update reply, with an integer version and a text date, filled
 * by Jackson from its snake_case keys. Unknown keys are skipped and getters are not auto-detected,
 * so only the annotated fields are bound. getDeprecatedDate turns the stored text into a Date on
 * each call.
 */
package com.branero.metro.app.connections.updates;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility= JsonAutoDetect.Visibility.NONE)
public class ApplicationData{

    @JsonProperty("deprecated_version")
    private int deprecatedVersion;

    @JsonProperty("deprecated_from")
    private String deprecatedFrom;

    private static final String DATE_FORMAT = "dd.MM.yyyy";

    public int getDeprecatedVersion() {
        return deprecatedVersion;
    }

    public String getDeprecatedFrom() {
        return deprecatedFrom;
    }

    public Date getDeprecatedDate() {
        try {
            // A new formatter is built per call, since a shared SimpleDateFormat is not
            // thread-safe; text not matching day.month.year prints the trace and yields null.
            return new SimpleDateFormat(DATE_FORMAT).parse(deprecatedFrom);
        }catch (ParseException pe){

            pe.printStackTrace();

            return null;
        }
    }
}
