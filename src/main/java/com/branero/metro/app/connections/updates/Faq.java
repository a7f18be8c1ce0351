/*
 * Holds one question and answer pair, each as a list of language-tagged strings read by Jackson.
 * The no-argument getters return the lists as parsed. The String overloads leave the choice of
 * entry for a language code to MultilanguageString.getFromLanguageOrFirst.
 */
package com.branero.metro.app.connections.updates;

import com.branero.aboutus.connections.MultilanguageString;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility= JsonAutoDetect.Visibility.NONE)
public class Faq {

    @JsonProperty("question")
    private List<MultilanguageString> question;

    @JsonProperty("answer")
    private List<MultilanguageString> answer;

    public List<MultilanguageString> getAnswer() {
        return answer;
    }

    public List<MultilanguageString> getQuestion() {
        return question;
    }

    public String getQuestion(String language) {
        return MultilanguageString.getFromLanguageOrFirst(question,language);
    }

    public String getAnswer(String language) {
        return MultilanguageString.getFromLanguageOrFirst(answer,language);
    }
}
