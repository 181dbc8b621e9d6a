package com.cybozu.labs.langdetect;

import android.content.res.AssetManager;

import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfile;
import com.optimaize.langdetect.profiles.LanguageProfileReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for langdetect's DetectorFactory with the members the app calls. It hands on to
 * optimaize's language-detector and the profiles its jar carries, so the assets are not read.
 * Languages go in and come out in the caller's own codes ("jp", "zh_cn", "ar").
 */
public final class DetectorFactory {

    /** Caller's code by profile name, for the profiles loaded. */
    private static final Map<String, String> codes = new HashMap<String, String>();

    private static final List<LanguageProfile> profiles = new ArrayList<LanguageProfile>();

    private DetectorFactory() {
    }

    /** "jp" is ja, "zh_cn" is zh-CN, the others are the code itself, as profiles are named. */
    private static String profileName(String code) {
        if ("jp".equals(code)) {
            return "ja";
        }
        String[] parts = code.split("_");
        return parts.length == 2 ? parts[0] + "-" + parts[1].toUpperCase() : code;
    }

    public static synchronized boolean hasLang(String code) {
        return codes.containsValue(code);
    }

    public static synchronized void clear() {
        codes.clear();
        profiles.clear();
    }

    /** Throws for a code loaded twice or one that has no profile. */
    public static synchronized void loadProfileFromAssets(AssetManager assets, List<String> langs)
            throws LangDetectException {
        for (String code : langs) {
            String name = profileName(code);
            if (codes.containsKey(name)) {
                throw new LangDetectException("duplicate the same language profile: " + code);
            }
            try {
                profiles.add(new LanguageProfileReader().readBuiltIn(LdLocale.fromString(name)));
            } catch (IOException | RuntimeException e) {
                throw new LangDetectException("no profile for " + code + ": " + e.getMessage());
            }
            codes.put(name, code);
        }
    }

    public static synchronized Detector create() throws LangDetectException {
        if (profiles.isEmpty()) {
            throw new LangDetectException("need to load profiles");
        }
        return new Detector(LanguageDetectorBuilder.create(NgramExtractors.standard())
                .withProfiles(profiles).build(), new HashMap<String, String>(codes));
    }
}
