/*
 * Describes one server message with localized text, an optional id, and start and end moments kept
 * as text. Dates are parsed on demand with a day.month.year hours:minutes:seconds pattern in the
 * default time zone. Text that fails to parse prints a stack trace and yields null, and getMessage
 * leaves the choice of text to MultilanguageString.
 */
package com.branero.metro.app.connections.updates;

import com.branero.aboutus.connections.MultilanguageString;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility= JsonAutoDetect.Visibility.NONE)
public class Message {

    @JsonProperty("message")
    private List<MultilanguageString> message;

    @JsonProperty("id")
    private Integer id;

    @JsonProperty("start")
    private String start;

    @JsonProperty("end")
    private String end;

    private static final String DATE_FORMAT = "dd.MM.yyyy HH:mm:ss";


    public String getMessage(String language ){
        return MultilanguageString.getFromLanguageOrFirst(message,language);
    }

    public Date getStartDate() {
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(start);
        }catch (ParseException pe){

            pe.printStackTrace();

            return null;
        }
    }

    public Date getEndDate() {
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(end);
        }catch (ParseException pe){

            pe.printStackTrace();

            return null;
        }
    }

    public int getId() {
        // A missing id reads as 0, so callers can compare ids without checking for null.
        return id !=null ? id : 0;
    }
}
