package com.belbeno.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * The countries (by English name) and the states or provinces of the countries that have them.
 */
public final class CountryProvinceUtil
{
    private static final List<String> COUNTRIES;
    private static final Map<String, List<String>> PROVINCES = new HashMap<>();

    static
    {
        TreeSet<String> names = new TreeSet<>();
        for (String code : Locale.getISOCountries())
            // Written into the pickers' XML as they are, so "Trinidad & Tobago" reads "Trinidad and Tobago".
            names.add(new Locale("", code).getDisplayCountry(Locale.ENGLISH).replace("&", "and"));
        COUNTRIES = Collections.unmodifiableList(new ArrayList<>(names));

        PROVINCES.put("United States", Arrays.asList("Alabama", "Alaska", "Arizona", "Arkansas", "California",
            "Colorado", "Connecticut", "Delaware", "District of Columbia", "Florida", "Georgia", "Hawaii", "Idaho",
            "Illinois", "Indiana", "Iowa", "Kansas", "Kentucky", "Louisiana", "Maine", "Maryland", "Massachusetts",
            "Michigan", "Minnesota", "Mississippi", "Missouri", "Montana", "Nebraska", "Nevada", "New Hampshire",
            "New Jersey", "New Mexico", "New York", "North Carolina", "North Dakota", "Ohio", "Oklahoma", "Oregon",
            "Pennsylvania", "Rhode Island", "South Carolina", "South Dakota", "Tennessee", "Texas", "Utah", "Vermont",
            "Virginia", "Washington", "West Virginia", "Wisconsin", "Wyoming"));
        PROVINCES.put("Canada", Arrays.asList("Alberta", "British Columbia", "Manitoba", "New Brunswick",
            "Newfoundland and Labrador", "Northwest Territories", "Nova Scotia", "Nunavut", "Ontario",
            "Prince Edward Island", "Quebec", "Saskatchewan", "Yukon"));
        PROVINCES.put("Australia", Arrays.asList("Australian Capital Territory", "New South Wales",
            "Northern Territory", "Queensland", "South Australia", "Tasmania", "Victoria", "Western Australia"));
    }

    /**
     * Returns the English names of all countries, in alphabetical order.
     */
    public static List<String> getCountryList()
    {
        return COUNTRIES;
    }

    /**
     * Returns the states or provinces of the country, by name (an empty list when it has none
     * here).
     */
    public static List<String> getProvinceList(String country)
    {
        String name = getFormattedCountryName(country);
        List<String> provinces = name == null ? null : PROVINCES.get(name);
        return provinces == null ? Collections.<String>emptyList() : provinces;
    }

    /**
     * Returns the country's name as listed, matched without regard to case and surrounding spaces,
     * or null when no country has that name.
     */
    public static String getFormattedCountryName(String country)
    {
        return find(COUNTRIES, country);
    }

    /**
     * Returns the state's name as listed for the country, matched without regard to case and
     * surrounding spaces, or null when the country has no such state.
     */
    public static String getFormattedStateName(String state, String country)
    {
        if (country == null)
            return null;

        return find(getProvinceList(country), state);
    }

    private static String find(List<String> names, String name)
    {
        if (name == null)
            return null;

        for (String candidate : names)
        {
            if (candidate.equalsIgnoreCase(name.trim()))
                return candidate;
        }
        return null;
    }

    private CountryProvinceUtil()
    {
    }
}
