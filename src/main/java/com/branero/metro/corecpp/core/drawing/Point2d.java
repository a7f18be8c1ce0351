package com.branero.metro.corecpp.core.drawing;

/**
 * Schematic drawing coordinates of a stop, built by native code.
 */
public class Point2d implements com.branero.metro.interfaces.draw.Point2d {

    /**
     * Drawing coordinates, set only by the constructor.
     */
    private int x;
    private int y;

    /**
     * Private: only native code builds these.
     */
    private Point2d(int x, int y){
        this.x = x;
        this.y = y;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }
}
