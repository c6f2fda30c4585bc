package com.didi.createstickers.utils;

import android.graphics.Path;

import androidx.core.graphics.PathParser;

/**
 * Turns the SVG path data of the shape strings into a Path.
 */
public class ShapePathParser {

    public static Path parsePath(String pathData) {
        return PathParser.createPathFromPathData(pathData);
    }
}
