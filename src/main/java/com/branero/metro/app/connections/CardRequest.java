/*
 * Jackson envelope for the card lookup reply: a status code, an error text and the card under
 * "resultado". Only annotated fields are mapped, and unknown properties are ignored.
 */
package com.branero.metro.app.connections;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public class CardRequest{

    @JsonProperty("status")
    private int status;
    @JsonProperty("error")
    private String error;
    @JsonProperty("resultado")
    private MobilisCardV2 resultado;

    public int getStatus() {
        return status;
    }

    public MobilisCardV2 getResultado() {
        return resultado;
    }
}
