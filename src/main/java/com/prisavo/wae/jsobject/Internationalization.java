/*
 * Stores tagged texts that pages set through the bridge and that Java reads with a fallback.
 */
package com.prisavo.wae.jsobject;

import com.prisavo.wae.WaeAbstractJsObject;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Texts that Java shows for the page (such as TAG_EXIT, the exit question), in the language the
 * page sets with set().
 */
public class Internationalization extends WaeAbstractJsObject {

    /**
     * Static, so a text set through any instance is seen everywhere; a tag set again keeps the
     * last text.
     */
    private static final ConcurrentHashMap<String, String> texts = new ConcurrentHashMap<String, String>();

    @Override
    protected void init() {
    }

    public void set(String tag, String text) {
        texts.put(tag, text);
    }

    public static String get(String tag, String defaultText) {
        String text = texts.get(tag);
        return text == null ? defaultText : text;
    }
}
