/*
 * Card view of a JSON card object, filled by Jackson from its annotated fields only. Card type,
 * tariff and remaining travels are derived from the raw strings on each call, falling back to null
 * or 0 when a field is absent or unusable.
 */
package com.branero.metro.app.connections;

import com.branero.metro.app.core.objects.Card;
import com.branero.metro.interfaces.Tariff;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public class MobilisCard implements Card {

    @JsonProperty("mensaje")
    private String message;
    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("tipo")
    private String type;
    @JsonProperty("tipo_titulo")
    private String cardType;
    @JsonProperty("fecha_caducidad")
    private String expiration;
    @JsonProperty("f.operacion")
    private String operationDate;

    @JsonProperty("zona")
    private String zone;

    @JsonProperty("saldo")
    private String travels;

    @Override
    public CardType getCardType() {

        if(cardType == null || cardType.length() == 0)
            return null;

        // Only "sencillo", after trimming and lower-casing, maps to SINGLE; for example " Sencillo
        // " is SINGLE, while any other title gives null.
        if(cardType.trim().toLowerCase().equals("sencillo"))
            return CardType.SINGLE;
        else
            return null;
    }

    @Override
    public Tariff getTariff() {

        if(zone == null || zone.length() == 0)
            return null;

        // The tariff carries only the zone name; its price is always 0.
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

        if(travels == null || travels.length() == 0)
            return 0;

        // parseInt does not trim, so "12" gives 12 while " 12" or "12.5" fall back to 0.
        try {
            return Integer.parseInt(travels);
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
