package com.branero.metro.corecpp.core;

/**
 * Fare of a route, built by native code from the zones the route touches.
 */
public class Tariff implements com.branero.metro.interfaces.Tariff {

    /**
     * Set only by the constructor; no setters change them.
     */
    private String name;
    private float price;

    /**
     * Private: only native code builds these.
     */
    private Tariff(String name, float price){
        this.name = name;
        this.price = price;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public float getPrice() {
        return price;
    }
}
