/*
 * A point on a flat drawing plane, with integer x and y.
 */
package com.branero.metro.interfaces.draw;

public interface Point2d {
    int getX();

    int getY();
}
