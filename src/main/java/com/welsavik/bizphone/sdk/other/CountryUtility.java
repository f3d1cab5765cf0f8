package com.welsavik.bizphone.sdk.other;

import android.content.res.XmlResourceParser;

import com.welsavik.bizphone.R;
import com.welsavik.bizphone.core.Globals;
import com.welsavik.bizphone.sdk.HoiioSDK;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Provides helper methods to access country information.
 * 
 */
public final class CountryUtility {

    /**
     * Countries in XML order. Stays null if parsing failed.
     */
    private static ArrayList<Country> allCountries;

    /**
     * Keyed by cc. When two entries share a cc, the later one in the file wins.
     */
    private static HashMap<String, Country> ccCountryMap;

    /**
     * Last searching parameters
     */
    private static String lastMcc = "";
    
    private static String lastAbbrev2 = "";
    
    private static String lastAbbrev3 = "";
    
    /**
     * Each last* pair is a one-entry cache holding the last key asked for and its result, null
     * included.
     */
    private static Country lastMccCountry;
    
    private static Country lastAbbrev2Country;
    
    private static Country lastAbbrev3Country;

    protected static boolean isParsed = false;

    /**
     * Parse information of countries.
     * 
     */
    protected static void parse() {
        // The class lock makes the parse run once across threads. The lookups with caches below
        // hold the same lock.
        synchronized (CountryUtility.class) {
            if(isParsed) return;
            // Set before parsing, so a failed parse is never retried and allCountries stays null.
            isParsed = true;
            // Requires HoiioSDK.setApplicationContext to have been called first.
            allCountries = CountryInfoParser.parse(HoiioSDK.getApplicationContext().getResources()
                    .getXml(R.xml.countries));
            ccCountryMap = new HashMap<String, Country>();
            for (Country country : allCountries) {
                ccCountryMap.put(country.getCc(), country);
            }
        }
    }

    /**
     * Gets a list of countries which has been parsed before. If there isn't any parsed list, the parsing operation will occur.
     * 
     * @return the list of all available countries.
     */
    public static ArrayList<Country> getAllCountries() {
        CountryUtility.parse();
        return allCountries;
    }

    /**
     * Gets a country information in which a particular mobile country code is given.
     * 
     * @param mcc the mobile country code to search
     * @return the country that matched the country code given. If no country is matched, a null value is returned.
     */
    public static synchronized Country getCountryFromMcc(String mcc) {
        CountryUtility.parse();
        // A repeated key returns the cached result without scanning, even when that result is
        // null.
        if (lastMcc.equals(mcc))
            return lastMccCountry;

        Country result = null;
        // The scan does not stop at the first match, so the last country with that mcc wins.
        for (Country country : allCountries) {
            if (country.getMcc().equals(mcc)) {
                result = country;
            }
        }
        lastMcc = mcc;
        lastMccCountry = result;
        return result;
    }

    /**
     * Gets a country information in which a particular abbreviation in 2-character format is given.
     * 
     * @param abbrev2 the abbreviation in 2-character format to search
     * @return the country that matched the abbreviation given. If no country is matched, a null value is returned.
     */    
    public static synchronized Country getCountryFromAbbrev2(String abbrev2) {
        CountryUtility.parse();
        if (lastAbbrev2.equals(abbrev2))
            return lastAbbrev2Country;

        Country result = null;
        for (Country country : allCountries) {
            if (country.getAbbrev2().equals(abbrev2)) {
                result = country;
            }
        }
        lastAbbrev2 = abbrev2;
        lastAbbrev2Country = result;
        return result;
    }

    /**
     * Gets a country information from a dialling number.
     * <br><br>
     * More information:<br>
     * This method detects if the dialling number starts with "+" character. If not, it will immediately return null value (as no country can be detected by this number).
     * 
     * @param number the telephone number to check
     * @return the country that matched the dialling number given.
     * If no country is matched, a null value is returned.
     */
    public static Country getCountryFromNumber(String number) {
        CountryUtility.parse();
        if (number == null)
            return null;

        number = number.trim();
        if (!number.startsWith("+"))
            return null;

        number = number.substring(1);

        // Tries the longest prefix first. For "+12345" it checks "1234", then "123", "12" and "1".
        for (int i = 4; i >= 1; i--) {
            if (number.length() >= i) {
                String toCheck = number.substring(0, i);
                if (ccCountryMap.containsKey(toCheck)) {
                    return ccCountryMap.get(toCheck);
                }
            }
        }
        return null;
    }
    
    /**
     * Gets a country information in which a particular abbreviation in 3-character format is given.
     * 
     * @param abbrev3 the abbreviation in 3-character format to search
     * @return the country that matched the abbreviation given. If no country is matched, a null value is returned.
     */    
    public static synchronized Country getCountryFromAbbrev3(String abbrev3) {
        CountryUtility.parse();
        if (lastAbbrev3.equals(abbrev3))
            return lastAbbrev3Country;

        Country result = null;
        for (Country country : allCountries) {
            if (country.getAbbrev3().equals(abbrev3)) {
                result = country;
            }
        }
        lastAbbrev3 = abbrev3;
        lastAbbrev3Country = result;
        return result;
    }

    /**
     * Gets a country information in which a particular country code is given.
     *
     * @param cc the country code determining which country information to get.
     * @return the country that matched the country code given. If no country is matched, a null value is returned.
     */
    public static Country getCountryFromCC(String cc){
    	CountryUtility.parse();
    	return ccCountryMap.get(cc);
    }

    /**
     * CountryInfoParser helps parsing main information of country.
     * 
     */
    private static class CountryInfoParser {

        /**
         * Reads the <c> elements under root and returns null on any exception, discarding the
         * partial list.
         */
        public static ArrayList<Country> parse(XmlResourceParser parser) {
            ArrayList<Country> countries = new ArrayList<Country>();

            try {
                int eventType;
                String mcc;
                String cc;
                String ndd;
                String[] idds;
                String name;
                String abbrev3;
                String abbrev2;

                parser.next();
                // Expects a flat list of empty <c> elements. next() steps onto each </c>, so
                // nextTag() lands on the following <c> or on </root>, which ends the loop.
                while ((eventType = parser.nextTag()) != XmlPullParser.END_TAG) {
                    if (eventType != XmlPullParser.START_TAG) {
                        parser.nextTag();
                        continue;
                    }
                    if (!parser.getName().equals("c")) {
                        continue;
                    }

                    cc = parser.getAttributeValue(null, "cc");
                    if (!cc.equals("00")) { // ignore these dummy entries
                        name = parser.getAttributeValue(null, "name");
                        abbrev3 = parser.getAttributeValue(null, "abbrev3");
                        abbrev2 = parser.getAttributeValue(null, "abbrev2");
                        ndd = parser.getAttributeValue(null, "ndd");
                        String idd = parser.getAttributeValue(null, "idd");
                        // A missing idd or cc attribute throws, and the catch discards the whole
                        // list. Several international prefixes are separated by ";".
                        idds = idd.split(";");
                        mcc = parser.getAttributeValue(null, "mcc");

                        countries.add(new Country(name, abbrev3, cc, mcc, ndd, idds, abbrev2));
                    }
                    parser.next();
                }
                // Throws unless the loop stopped on </root>, which makes the result null.
                parser.require(XmlPullParser.END_TAG, null, "root");
            } catch (Exception e) {
            	Globals.writeExceptionMsg(e);
                return null;
            }

            return countries;
        }
    }
}
