/*
 * Represents a metro line whose id, title, HTML color and drawing paths all come from native
 * methods. Its private constructor leaves other Java classes no way to create one.
 */
package com.branero.metro.corecpp.core;

import com.branero.metro.interfaces.draw.GeoPoint;

import java.util.List;

public class Line implements com.branero.metro.interfaces.Line {

    private Line(){};

    @Override
    public native int getId() ;

    @Override
    public native String getTitle();

    @Override
    public native String getHtmlColor();

    @Override
    public native List<List<GeoPoint>> getDrawingPaths();

    /**
     * Each part of the string is a separate native call, so printing one line makes four calls
     * into native code.
     */
    @Override
    public String toString() {
        return "Line:"
                + getId() + " "
                + getTitle() + " "
                + getHtmlColor() + " paths:"
                + getDrawingPaths();
    }

}
