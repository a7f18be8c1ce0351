/*
 * Jackson-mapped pair of a language code and the text in that language, with a static helper that
 * picks one text from a list of such pairs.
 */
package com.branero.aboutus.connections;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(getterVisibility= JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MultilanguageString {

    @JsonProperty("language")
    private String language;

    @JsonProperty("content")
    private String content;

    public String getlanguage() {
        return language;
    }

    public String getContent() {
        return content;
    }

    /**
     * Scans in list order and returns the content of the first entry whose language equals the
     * argument, else the first entry's content; e.g. entries en and es with "fr" give the en text.
     * An entry with a null language or an empty list makes it throw.
     */
    public static String getFromLanguageOrFirst(List<MultilanguageString> list, String language){
        for(MultilanguageString string:list){
            if(string.getlanguage().equals(language)){
                return string.getContent();
            }
        }
        return list.get(0).getContent();
    }
}
