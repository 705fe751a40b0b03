package com.welrovan.smart.android.weather.util;

import com.welrovan.smart.android.weather.models.Coord;

public class DatabaseUtils {
    /**
     * A city of the shipped city list, as Gson reads it.
     */
    public static class City {
        private String name;
        private String country;
        private Coord coord;

        public String getName() {
            return name;
        }

        public String getCountry() {
            return country;
        }

        public Coord getCoord() {
            return coord;
        }
    }
}
