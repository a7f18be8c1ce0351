/*
 * Card implementation for the object under "resultado" in a CardRequest, mapped by Jackson from
 * its annotated fields. It derives type, tariff and travels by the same rules as MobilisCard, with
 * titulo and saldo as the type and balance fields.
 */
package com.branero.metro.app.connections;

import com.branero.metro.app.core.objects.Card;
import com.branero.metro.interfaces.Tariff;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public class MobilisCardV2 implements Card{

    @JsonProperty("name")
    private String name;
    @JsonProperty("id")
    private String id;
    @JsonProperty("titulo")
    private String titulo;
    @JsonProperty("zona")
    private String zone;
    @JsonProperty("saldo")
    private String saldo;

    @Override
    public CardType getCardType() {

        if(titulo == null || titulo.length() == 0)
            return null;

        // Trimmed, lower-cased "sencillo" is the only title recognised; any other value gives
        // null.
        if(titulo.trim().toLowerCase().equals("sencillo"))
            return CardType.SINGLE;
        else
            return null;
    }

    @Override
    public Tariff getTariff() {

        if(zone == null || zone.length() == 0)
            return null;

        // Built fresh on each call, named by the zone and with a price of 0.
        return new Tariff() {
            @Override
            public String getName() {
                return zone;
            }

            @Override
            public float getPrice() {
                return 0;
            }
        };
    }

    @Override
    public int getRemainingTravels() {

        if(saldo == null || saldo.length() == 0)
            return 0;

        // A saldo that is not a plain integer string, such as "3.50", counts as 0 travels.
        try {
            return Integer.parseInt(saldo);
        } catch (NumberFormatException e){
            return 0;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }
}
