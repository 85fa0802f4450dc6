/*
 * Runs under Robolectric against the country content provider. It checks that inserting through
 * the repository returns the number of rows stored, and that a country with a null key is refused
 * at the provider. Both inserts reach the same table, so the final count of all countries also
 * proves that the refused insert left no row.
 */
package com.miraria.trackcargps.service.tracking.storage;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ConfigCountryRepositoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The repository is a shared instance, so every call is handed the Robolectric application
     * context explicitly.
     */
    private final ConfigCountryRepository repository = ConfigCountryRepository.getInstance();

    /**
     * Name and version are fixed so that only the key varies; passing null builds the row the
     * provider must refuse.
     */
    private static ConfigCountry country(String key) {
        ConfigCountry country = new ConfigCountry();
        country.setKey(key);
        country.setCountry("Vietnam");
        country.setVersion("1");
        return country;
    }

    @Test
    public void insertsReportTheRowsStored() {
        assertEquals(2, repository.insertCountries(context, Arrays.asList(country("vn"), country("kr"))));

        // A country without its key is not stored, and no row is named for it.
        assertNull(context.getContentResolver().insert(ConfigCountryProvider.CONTENT_URI, country(null).toContentValues()));
        // The count is two, not three: the null result above means the keyless insert stored
        // nothing.
        assertEquals(2, repository.getAllCountries(context).size());
    }
}
