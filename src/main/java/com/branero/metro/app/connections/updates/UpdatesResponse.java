/*
 * Top-level object of the update reply that Jackson builds from JSON: database entry, offline
 * maps, FAQ, application data, localized no-results text, third parties and messages. Nested
 * objects follow the same rules, with unknown keys skipped and only annotated fields bound.
 * Getters hand back what was parsed as held, so a key absent from the reply gives null.
 */
package com.branero.metro.app.connections.updates;

import com.branero.aboutus.connections.MultilanguageString;
import com.branero.aboutus.connections.ThirdParty;

import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility= JsonAutoDetect.Visibility.NONE)
public class UpdatesResponse {

    @JsonProperty("database")
    private DatabaseData databaseData;

    @JsonProperty("offline_maps")
    private List<OfflineMapData> offlineMapData;

    @JsonProperty("faq")
    private List<Faq> faq;

    @JsonProperty("application")
    private ApplicationData applicationData;

    @JsonProperty("no_results_message")
    private List<MultilanguageString> noResultsMessage;

    @JsonProperty("third_parties")
    private List<ThirdParty> thirdParties;

    @JsonProperty("messages")
    private List<Message> messages;

    public ApplicationData getApplicationData() {
        return applicationData;
    }

    public List<OfflineMapData> getOfflineMapData() {

        return offlineMapData;

    }

    public DatabaseData getDatabaseData() {
        return databaseData;
    }

    public List<Faq> getFaq() {
        return faq;
    }

    public String getNoResultsMessage() {
        // The device's default language is read on each call, so a locale change takes effect on
        // the next call without parsing again.
        return MultilanguageString.getFromLanguageOrFirst(noResultsMessage, Locale.getDefault().getLanguage());
    }

    public List<ThirdParty> getThirdParties() {
        return thirdParties;
    }

    public List<Message> getMessages() {
        return messages;
    }
}
