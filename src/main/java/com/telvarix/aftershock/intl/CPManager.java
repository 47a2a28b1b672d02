/*
 * Gives each FTNMessage a text converter chosen by its encoding name. When the name is not one of
 * the five recognised codepages, a default chosen by the device locale is used instead. Converters
 * are created on first use and cached per CPManager instance, so messages with the same encoding
 * share one object. The user's default codepage is also resolved here, from FTNSettings.
 */
package com.telvarix.aftershock.intl;

import com.telvarix.aftershock.CP;
import com.telvarix.aftershock.FTNMessage;
import com.telvarix.aftershock.FTNSettings;

import java.util.HashMap;
import java.util.Locale;

/**
 * Provides text converters for codepages, cached by codepage name.
 */

public class CPManager {
    /**
     * Keyed by the exact codepage name; an unrecognised name is never stored.
     */
    private HashMap<String, CP> codepages = new HashMap<>();

    public void assignConvertor(FTNMessage msg) {
        msg.setTextConvertor(getConvertor(msg.getEncoding()));
    }

    // Returns converter to specific codepage
    private CP getConvertor(String codepage) {
        CP cp = createConverter(codepage);
        if(cp == null) {
            cp = createConverter(detectCodepage());
        }
        if(cp == null) {
            throw new IllegalArgumentException("Unsupported codepage: " + codepage);
        } else {
            return cp;
        }
    }

    // Creates converter to specific codepage
    private CP createConverter(String codepage) {
        // Matching is exact and case-sensitive, so "cp866" is not recognised.
        CP ret = codepages.get(codepage);
        if(ret != null) {
            return ret;
        }

        if(codepage.equals("CP866")) {
            ret = new CP866();
            codepages.put("CP866", ret);
        } else if(codepage.equals("CP1125")) {
            ret = new CP1125();
            codepages.put("CP1125", ret);
        } else if(codepage.equals("CP850")) {
            ret = new CP850();
            codepages.put("CP850", ret);
        } else if(codepage.equals("CP437")) {
            ret = new CP437();
            codepages.put("CP437", ret);
        } else if(codepage.equals("UTF-8")) {
            ret = new UTF8();
            codepages.put("UTF-8", ret);
        }
        return ret;
    }

    // Detects default codepage up to locale
    public static String detectCodepage() {
        // CP866 for Russian and Ukrainian languages, CP437 for other languages
        String language = Locale.getDefault().getLanguage();
        if(language.equals("ru") || language.equals("uk")) {
            return "CP866";
        }
        return "CP437";
    }

    // Returns default user codepage
    public static String getDefaultCodepage() {
        FTNSettings settings = FTNSettings.getInstance();
        // Both "not_set" and "auto" mean no explicit choice; any other stored value is returned as
        // is.
        if(settings.codepage.equals("not_set") || settings.codepage.equals("auto")) {
            return detectCodepage();
        }
        return settings.codepage;
    }
}   // class CPManager
