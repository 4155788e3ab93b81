/*
 * Static entry point for text lookup that finds a bean named "translator" in one of the two
 * application contexts held in Const and delegates to it, returning the key itself when no such
 * bean is found.
 */
package com.dorbelia.dove.common.i18n;

import com.dorbelia.dove.util.Const;

public  class TranslatorHelper {
    
    private static Translator translator;

    public static String getText(String key) {
        // Lookup is lazy and the result is kept in the static field; once set it is never
        // refreshed.
        if (translator == null) {
            translator = getTranslator();
        }
        return translator == null ? key : translator.getText(key);
    }

    public static String getText(String key, String... args) {
        if (translator == null) {
            translator = getTranslator();
        }
        return translator == null ? key : translator.getText(key, args);
    }
    
    
    /**
     * The first context wins when both hold the bean; returning null leaves the cache empty so the
     * next call searches again.
     */
    private static Translator getTranslator(){
        if(Const.Application_context!=null && Const.Application_context.containsBean("translator")){
            return (Translator) Const.Application_context.getBean("translator");
        }
        if(Const.Web_Application_context!=null && Const.Web_Application_context.containsBean("translator")){
            return (Translator) Const.Web_Application_context.getBean("translator");
        }
        return null;
    }
}
