package com.weldano.headsup.util;

import android.view.View;

import java.lang.reflect.Field;

/**
 * Reads the OnClickListener a view holds. View keeps it in a hidden ListenerInfo holder, so both
 * fields are looked up by reflection once, when the extractor is built.
 */
public class OnClickListenerExtractor {
    private final Field mListenerInfoField;
    private final Field mOnClickListenerField;

    /**
     * This throws when the platform's View lacks these hidden members, and callers must handle
     * that.
     */
    public OnClickListenerExtractor() throws ClassNotFoundException, NoSuchFieldException {
        mListenerInfoField = View.class.getDeclaredField("mListenerInfo");
        mListenerInfoField.setAccessible(true);
        Class<?> listenerInfoClass = Class.forName("android.view.View$ListenerInfo");
        mOnClickListenerField = listenerInfoClass.getDeclaredField("mOnClickListener");
        mOnClickListenerField.setAccessible(true);
    }

    /**
     * Returns null when the view has no click listener.
     */
    public View.OnClickListener getOnClickListener(View view) {
        try {
            Object listenerInfo = mListenerInfoField.get(view);
            // No ListenerInfo means no listener, so null is returned.
            return listenerInfo == null ? null : (View.OnClickListener) mOnClickListenerField.get(listenerInfo);
        } catch (IllegalAccessException e) {
            // An access failure reads the same as having no listener.
            return null;
        }
    }
}
