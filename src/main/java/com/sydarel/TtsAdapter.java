/*
 * Speaks text through Android's TextToSpeech, in a language chosen for each message with the
 * langdetect library. The constructor builds a table from language keys to locales and loads the
 * ignored keys from preferences. initTts starts the engine, and onInit then records which keys the
 * engine supports. speak takes the supported, not-ignored keys and reloads detector profiles when
 * they no longer match what is loaded. It then detects the language of the text with links
 * removed, sets it on the engine, rewrites the text for speech and queues it.
 */
package com.sydarel;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.cybozu.labs.langdetect.Detector;
import com.cybozu.labs.langdetect.DetectorFactory;
import com.cybozu.labs.langdetect.LangDetectException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public final class TtsAdapter implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
    
    TextToSpeech tts;
    TtsListener callback;
    Context context;
    /**
     * Keys of localeMap that the engine reported usable in onInit; the list stays empty until
     * then.
     */
    ArrayList availableLanguages;
    /**
     * Rebuilt at the start of each speak call as the available keys that are not in
     * ignoredLanguages.
     */
    ArrayList activeLanguages;
    /**
     * Keys the user turned off, saved as a comma-joined string under ignored_languages.
     */
    ArrayList ignoredLanguages;
    /**
     * Key to Locale table whose keys are the codes used in all three lists; en_us and en_uk share
     * the detector profile en.
     */
    HashMap localeMap;
    
    public TtsAdapter(Context context) {
        this.context = context;
        availableLanguages = new ArrayList();
        activeLanguages = new ArrayList();
        ignoredLanguages = new ArrayList();
        
        localeMap = new HashMap();
        localeMap.put("en_us", new Locale("en", "US"));
        localeMap.put("en_uk", new Locale("en", "GB"));
        localeMap.put("ar", new Locale("ar", "SA"));
        localeMap.put("de", new Locale("de", "DE"));
        localeMap.put("el", new Locale("el", "EL"));
        localeMap.put("es", new Locale("spa", "ESP"));
        localeMap.put("fr", new Locale("fr", "FR"));
        localeMap.put("hi", new Locale("hi", "IN"));
        localeMap.put("hu", new Locale("hu", "HU"));
        localeMap.put("it", new Locale("it", "IT"));
        localeMap.put("jp", new Locale("ja", "JP"));
        localeMap.put("ko", new Locale("ko", "KR"));
        localeMap.put("nl", new Locale("nl", "NL"));
        localeMap.put("pt", new Locale("pt", "PT"));
        localeMap.put("ro", new Locale("ro", "RO"));
        localeMap.put("ru", new Locale("ru", "RU"));
        localeMap.put("sv", new Locale("sv", "SE"));
        localeMap.put("tr", new Locale("tr", "TR"));
        localeMap.put("zh_cn", new Locale("zh", "CN"));
        localeMap.put("zh_tw", new Locale("zh", "TW"));
        
        // cargar de prefs
        
        final String ignoredLanguagesString = PreferenceManager.getDefaultSharedPreferences(
                        context).getString("ignored_languages", "");
        
        // StringTokenizer skips empty tokens, so the empty default gives an empty list.
        StringTokenizer tokenizer = new StringTokenizer(ignoredLanguagesString, ",");
        
        while (tokenizer.hasMoreTokens()) {
            ignoredLanguages.add(tokenizer.nextToken());
        }        
    }

    /**
     * Maps both English keys to en, the code the detector uses. Other keys pass through unchanged,
     * and null stays null.
     */
    private static String normalizeLanguage(final String language) {
        return ("en_us".equals(language) || "en_uk".equals(language))
                        ? "en" : language;        
    }
    
    public final void release() {
        // Clearing the callback first means a completion that arrives later is not forwarded.
        callback = null;

        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
    }

    public final void initTts(final Context context, final TtsListener callback) {
        Log.d("TtsAdapter", "initTts()");
        this.callback = callback;
        // onInit runs later. Until it succeeds, availableLanguages is empty, so speak finds no
        // active language and leaves the voice language unchanged.
        tts = new TextToSpeech(context, this);
        Log.d("TtsAdapter", "initTts() : END");        
    }
    
    public final void toggleIgnoredLanguage(final String language) {
        if (ignoredLanguages.contains(language)) {
            // The whole list is then written back, e.g. [de, fr] is saved as "de,fr".
            ignoredLanguages.remove(language);            
        } else {
            ignoredLanguages.add(language);
        }
        
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                        context).edit();
        
        final StringBuffer buffer = new StringBuffer();
        
        for (String lang : (ArrayList<String>) ignoredLanguages) {
            if (buffer.length() > 0) {
                buffer.append(",");
            }
            
            buffer.append(lang);
        }
        
        editor.putString("ignored_languages", buffer.toString());
        // commit writes synchronously, so an adapter built afterwards reads the new value.
        editor.commit();        
    }
    
    public final boolean speak(final String originalText, final String text, final Context context) {
        Log.d("TtsAdapter", "speak(\"" + originalText + "\")");
        
        activeLanguages.clear();
        boolean shouldDetect = false;
        
        // A key forces a reload when its active state differs from whether the detector holds its
        // normalized profile. For example, de just became active but no de profile is loaded, or
        // fr is now ignored but its profile is still loaded.
        for (final String locale : (Set<String>) localeMap.keySet()) {
            if (availableLanguages.contains(locale) && !ignoredLanguages.contains(locale)) {
                activeLanguages.add(locale);
            }
            
            shouldDetect =
                activeLanguages.contains(locale) !=
                    DetectorFactory.hasLang(TtsAdapter.normalizeLanguage(locale)) || shouldDetect;
        }
        
        if (shouldDetect) {
            try {
                Log.d("TtsAdapter", "Reloading language detection... *******************************************************");
                
                // Profiles are rebuilt from scratch with only the active languages. en_us and
                // en_uk both become en, and the duplicate check loads that profile once.
                DetectorFactory.clear();
                
                final ArrayList langList = new ArrayList();

                for (String locale : (ArrayList<String>) activeLanguages) {
                    locale = TtsAdapter.normalizeLanguage(locale);
                    
                    if (!langList.contains(locale)) {
                        langList.add(locale);
                    }
                }            

                Log.d("TtsAdapter", langList.toString());                
                DetectorFactory.loadProfileFromAssets(context.getAssets(), langList);
                
            } catch (LangDetectException ex) {
                ex.printStackTrace();
            }            
        }
        
        String language = null;
        
        try {
            // With no active languages, detection is skipped and language stays null, so the
            // engine keeps its current locale.
            if (activeLanguages.size() > 0) {
                final Detector detector = DetectorFactory.create();
                
                final String regex = "https?://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
                // Links are blanked before detection so URL text does not sway the result.
                detector.append(Pattern.compile(regex).matcher(text).replaceAll(" "));
                
                language = detector.detect();
                
                // The detector answers en for either English key; en_us is used when active,
                // otherwise en_uk.
                if ("en".equals(language)) {
                    if (activeLanguages.contains("en_us")) {
                        language = "en_us";
                    } else {
                        language = "en_uk";
                    }
                }                    
            }            
        } catch (LangDetectException ex) {
            ex.printStackTrace();
        }
           
        // Set language
        if (language != null && tts != null) {
            Log.d("TtsAdapter", "Setting language " + language);
            tts.setLanguage((Locale) localeMap.get(language));
        }
        
        final String regex = "https?://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
        
        // The spoken text is built from originalText, not text. Each link becomes " . LINK . ",
        // "RT " becomes retweet, and each listed emoticon becomes smiley.
        String convertedText = Pattern.compile(regex).matcher(originalText).replaceAll(" . LINK . ")
            .replace("RT ", " retweet ").replace(":-)", " smiley ").replace(":-(", " smiley ")
            .replace(":)", " smiley ").replace(":(", " smiley ").replace(";)", " smiley ")
            .replace(";-)", " smiley ").replace(":D", " smiley ");
            
        // Every character other than a letter, digit, colon, apostrophe, period or comma becomes a
        // space, e.g. "wow! #tag" becomes "wow   tag".
        final String textRegex = "[^\\p{L}\\p{N}:'\\.,]";
        convertedText = convertedText.replaceAll(textRegex, " ");
        
        // For es, retweet and several other words are replaced with respellings, matched without
        // regard to case.
        if ("es".equals(language)) {
            convertedText = convertedText.replace(" retweet ", " retuit ")
                .replaceAll("(?i)twitter", "tuiter").replaceAll("(?i)facebook", "feisbuk")
                .replaceAll("(?i)google", "guguel").replaceAll("(?i)reader", "rider")
                .replaceAll("(?i)gmail", "yimeil").replaceAll("(?i)radiome", "radiomí");                
        }
        
        // Both English keys normalize to en, so either one splits radiome into two words.
        if ("en".equals(normalizeLanguage(language))) {
            convertedText = convertedText.replaceAll("(?i)radiome", "radio me");
        }

        Log.d("TtsAdapter", "speak() text converted = " + convertedText);
        
        if (tts != null) {
            tts.setOnUtteranceCompletedListener(this);

            final HashMap params = new HashMap();
            // Speech goes to the system stream, and QUEUE_ADD places it after any speech already
            // queued.
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, "" + AudioManager.STREAM_SYSTEM);
            // onUtteranceCompleted is called only for utterances that carry an utterance id, so
            // setting one here is what lets completion reach the callback.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "RadioMe");

            tts.speak(convertedText, TextToSpeech.QUEUE_ADD, params);
        }
        
        // Returns true whether or not an engine exists to speak.
        return true;
    }
       
    public final void stop() {
        if (tts != null) {
            tts.stop();
        }
    }

    public final ArrayList getAvailableLanguages() {
        // Returns the live list, so a later onInit's changes are visible to the caller.
        return availableLanguages;
    }
    
    public final ArrayList getIgnoredLanguages() {
        return ignoredLanguages;
    }
    
    @Override
    public final void onInit(final int status) {

        if (status == TextToSpeech.SUCCESS) {
            
            Log.d("TtsAdapter", "**************************************** AVAILABLE LANGUAGES ****************************************");
            
            // Rebuilt on each successful init. Only an exact LANG_COUNTRY_AVAILABLE result counts,
            // so keys reported only at language level are left out.
            availableLanguages.clear();

            for (final String locale : (Set<String>) localeMap.keySet()) {
                final Locale l = (Locale) localeMap.get(locale);
 
                final int langAvailable = tts.isLanguageAvailable(l);

                if (langAvailable == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                    availableLanguages.add(locale);

                    Log.d("TtsAdapter", "* " + locale + " " + langAvailable + " " + l.getLanguage());                    
                }
            }

        } else if (status == TextToSpeech.ERROR && callback != null) {
            // A failed start is reported only if a listener is set, and the available list stays
            // as it was.
            callback.onTtsError();
        }
    }
 
    @Override
    public final void onUtteranceCompleted(final String uttId) {
         Log.d("TtsAdapter", "onUtteranceCompleted()");
    
        if (callback != null) {
            callback.onSpeechCompleted();
        }         
    }
}
