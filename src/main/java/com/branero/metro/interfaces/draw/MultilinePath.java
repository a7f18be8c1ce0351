package com.branero.metro.interfaces.draw;

import com.branero.metro.interfaces.Line;

import java.util.List;

/**
 * Represents a path shared by many lines.
 */
public interface MultilinePath {
    /**
     * Every line that runs along this shared path.
     */
    List<Line> getLines();

    List<GeoPoint> getPath();
}
