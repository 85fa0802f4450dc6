/*
 * Maps a language code to a flag drawable ("vi" gives Vietnam, any other code gives Korea) and
 * lists two map file names.
 */
package com.miraria.trackcargps;

public class CountryFlags {

    public static final String[] mapFiles = {"vietnam-latest.osm-gh", "south-korea-latest.osm-gh"};

    public static int getFlagResource(String language) {
        if (language.equals("vi"))
            return R.drawable.ic_flag_vietnam;
        if (language.equals("ko"))
            return R.drawable.ic_flag_korea;
        return R.drawable.ic_flag_korea;
    }
}
