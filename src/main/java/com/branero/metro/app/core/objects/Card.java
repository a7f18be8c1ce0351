/*
 * Contract for a card with an id, an editable name, a tariff, a single or multiple type and a
 * count of remaining travels.
 */
package com.branero.metro.app.core.objects;

import com.branero.metro.interfaces.Tariff;

public interface Card {

    String getId();

    String getName();

    void setName(String name);

    Tariff getTariff();

    CardType getCardType();

    int getRemainingTravels();

    enum CardType{
        SINGLE,
        MULTIPLE
    }
}
