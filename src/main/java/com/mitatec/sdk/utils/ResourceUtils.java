/*
 * Turns a resource name into its id at run time, for layouts, view ids and drawables, all through
 * one getIdentifier lookup.
 */
package com.mitatec.sdk.utils;

import android.content.Context;

/**
 * @ClassName ResourceUtils
 * @Description 按名称查找资源, 资源随游戏的包名一起打包
 **/
public class ResourceUtils {

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // getIdentifier returns 0 when no resource of that name and type exists in the package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
