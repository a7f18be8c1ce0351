package com.branero.metro.interfaces;

/**
 * Represents the tariff of a Route
 */
public interface Tariff {

    String getName();

    /**
     * A float price, so sums can carry rounding error.
     */
    float getPrice();
}
