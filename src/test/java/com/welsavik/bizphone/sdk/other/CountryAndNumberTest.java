/*
 * Checks CountryUtility's lookup by calling code and PhoneNumber equality.
 */
package com.welsavik.bizphone.sdk.other;

import static org.junit.Assert.assertEquals;

import com.welsavik.bizphone.AppHarness;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;

public class CountryAndNumberTest extends AppHarness {

    @Test
    public void countryFromCodeIsFoundAsTheFirstLookup() {
        // Resetting the parsed flag and the cached map through reflection makes this lookup the
        // first one, and it must still resolve 65 to SG.
        ReflectionHelpers.setStaticField(CountryUtility.class, "isParsed", false);
        ReflectionHelpers.setStaticField(CountryUtility.class, "ccCountryMap", null);
        assertEquals("SG", CountryUtility.getCountryFromCC("65").getAbbrev2());
    }

    @Test
    public void sameNumberCountsOnceInASet() {
        // Two objects for the same number must be equal and hash alike.
        assertEquals(1, new HashSet<>(Arrays.asList(new PhoneNumber("+6591234567"), new PhoneNumber("+6591234567"))).size());
    }
}
