/*
 * Collects a view and every view beneath it into one list, parents ahead of their children.
 */
package com.weldano.headsup.util;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewHierarchyHelper {

    /**
     * The view itself first, then all its descendants, depth first.
     */
    public static List<View> flattenViewsHierarchy(View view) {
        List<View> views = new ArrayList<>();
        addViews(view, views);
        return views;
    }

    private static void addViews(View view, List<View> views) {
        // Added before its children, so a group holding A then B, with C inside A, gives group, A,
        // C, B.
        views.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                addViews(group.getChildAt(i), views);
            }
        }
    }
}
