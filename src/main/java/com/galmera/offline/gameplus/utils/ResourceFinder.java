/*
 * Looks up resource IDs by name and type in the app's own package through Resources.getIdentifier,
 * so layouts, styles, colours and drawables can be referenced without the generated R class.
 */
package com.galmera.offline.gameplus.utils;

import android.content.Context;

/**
 * Finds the app's resources by name; 0 when there is none.
 */
public class ResourceFinder {

    private static int getResourceId(Context context, String name, String type) {
        // getIdentifier returns 0 for an unknown name, and 0 is not a valid resource ID, so
        // callers must check for 0 before inflating a layout or finding a view.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return getResourceId(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return getResourceId(context, name, "layout");
    }

    public static int getStyleId(Context context, String name) {
        return getResourceId(context, name, "style");
    }

    public static int getColorId(Context context, String name) {
        return getResourceId(context, name, "color");
    }

    public static int getDrawableId(Context context, String name) {
        return getResourceId(context, name, "drawable");
    }
}
