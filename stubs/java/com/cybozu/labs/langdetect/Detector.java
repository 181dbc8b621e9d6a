package com.cybozu.labs.langdetect;

import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for langdetect's Detector: collects text and answers the likeliest loaded language in
 * the code it was loaded under.
 */
public final class Detector {

    private final LanguageDetector detector;

    private final Map<String, String> codes;

    private final StringBuilder text = new StringBuilder();

    Detector(LanguageDetector detector, Map<String, String> codes) {
        this.detector = detector;
        this.codes = codes;
    }

    public void append(String more) {
        text.append(more);
    }

    public String detect() throws LangDetectException {
        List<DetectedLanguage> found = detector.getProbabilities(text);
        // Any empty result throws here. langdetect throws only for text without features and
        // otherwise answers "unknown".
        if (found.isEmpty()) {
            throw new LangDetectException("no features in text");
        }
        return codes.get(found.get(0).getLocale().toString());
    }
}
