/*
 * Jackson-mapped entry for one app in the about JSON: localized name and description lists, an
 * image URL and a package name. The one-argument getters pick a single localized text through
 * MultilanguageString.getFromLanguageOrFirst, which searches the list by language.
 */
package com.branero.aboutus.connections;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(getterVisibility= JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class App {

    @JsonProperty("name")
    private List<MultilanguageString> name;

    @JsonProperty("description")
    private List<MultilanguageString> description;

    @JsonProperty("image_url")
    private String imageUrl;

    @JsonProperty("package_name")
    private String packageName;

    public List<MultilanguageString> getName() {
        return name;
    }

    public List<MultilanguageString> getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Returns the first name whose language matches, else the first name in the list; a null or
     * empty name list makes the lookup throw.
     */
    public String getName(String language){
        return MultilanguageString.getFromLanguageOrFirst(name, language);
    }

    public String getDescription(String language){
        return MultilanguageString.getFromLanguageOrFirst(description, language);
    }
}
