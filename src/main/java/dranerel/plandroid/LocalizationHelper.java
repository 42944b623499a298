/*
 * Keeps a process-wide Resources object for a chosen language so text can be loaded in a language
 * other than the device's. initialize must run first to record the device language and default
 * resources; changeCurrentResourcesToLanguageCode then swaps currentResources for a copy built
 * with a different locale. The setters are synchronized, while the public fields are read
 * directly.
 */
package dranerel.plandroid;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * This is used to enable customResources support
 */
public abstract class LocalizationHelper {


    // Static Vars
    public static Resources currentResources;
    /**
     * Holds whatever code was last passed in, which may include a country, for example "pt-BR".
     */
    public static String currentLanguage;
    /**
     * Only the language part of the device locale, for example "en"; it is not changed after
     * initialize.
     */
    public static String initialLanguage;

    public static synchronized void initialize(Context andoidContext) {
        currentResources = andoidContext.getResources();
        initialLanguage  = currentResources.getConfiguration().locale.getLanguage();
        currentLanguage = initialLanguage;
    }

    public static synchronized void changeCurrentResourcesToLanguageCode(String languageAndCountryCode) {
        currentLanguage = languageAndCountryCode;
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        mDisplayMetrics = PlandroidApp.getContext().getResources().getDisplayMetrics();
        // A copy of the app configuration is changed, so the app's own resources keep the device
        // locale.
        Configuration mConfiguration = new Configuration(PlandroidApp.getContext().getResources().getConfiguration());

        mConfiguration.locale = getLocaleFromLanguageAndCountryCode(languageAndCountryCode);
        // The new Resources reads the same assets with the chosen locale, so string lookups
        // through currentResources return that language.
        currentResources = new Resources(PlandroidApp.getContext().getAssets(), mDisplayMetrics, mConfiguration);
    }

    public static Locale getLocaleFromLanguageAndCountryCode(String languageAndCountryCode) {
        Locale returnValue;

        // A hyphen splits the code into language and country, so "pt-BR" gives Locale("pt", "BR")
        // and "fr" gives Locale("fr").
        if (languageAndCountryCode.contains("-")) {
            String[] languageAndCountryCodeSplit = languageAndCountryCode.split("-");

            String languageCode = languageAndCountryCodeSplit[0];
            // Parts after the second are ignored, and a trailing hyphen such as "en-" leaves only
            // one part, so reading the country throws ArrayIndexOutOfBoundsException.
            String countryCode = languageAndCountryCodeSplit[1];

            returnValue = new Locale(languageCode, countryCode);
        } else {
            returnValue = new Locale(languageAndCountryCode);
        }

        return returnValue;
    }
}
