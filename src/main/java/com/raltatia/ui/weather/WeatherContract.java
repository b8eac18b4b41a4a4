package com.raltatia.ui.weather;

import android.net.Uri;
import android.provider.BaseColumns;
import android.text.format.DateUtils;

/**
 * Names the weather data that WeatherProvider serves: one row per location query (as cached by
 * Utils, e.g. "Paris,FR") and day, with the day's high temperature in degrees Celsius.
 */
public class WeatherContract {

    public static final String CONTENT_AUTHORITY = "com.raltatia.ui.weather";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static final String PATH_WEATHER = "weather";

    /**
     * The start of the UTC day that holds the given time, in milliseconds, so every time of a day
     * gives the same date.
     */
    public static long normalizeDate(long date) {
        return date / DateUtils.DAY_IN_MILLIS * DateUtils.DAY_IN_MILLIS;
    }

    public static final class WeatherEntry implements BaseColumns {

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_WEATHER).build();

        public static final String TABLE_NAME = "weather";

        // The location query the row was fetched for.
        public static final String COLUMN_LOCATION_SETTING = "location_setting";
        // The day, as given by normalizeDate.
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_MAX_TEMP = "max";
        // The weather condition code that WelcomeActivity turns into a glyph, e.g. 800 for clear.
        public static final String COLUMN_WEATHER_ID = "weather_id";
        public static final String COLUMN_CITY_NAME = "city_name";
        public static final String COLUMN_COUNTRY_CODE = "country_code";

        /**
         * The weather of one location on the day that holds the given time.
         */
        public static Uri buildWeatherLocationWithDate(String locationSetting, long date) {
            return CONTENT_URI.buildUpon().appendPath(locationSetting)
                    .appendPath(Long.toString(normalizeDate(date))).build();
        }
    }
}
