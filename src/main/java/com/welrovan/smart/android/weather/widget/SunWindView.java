/*
 * Fills a TextView with the place's sunrise and sunset times. The times are formatted in the
 * place's own time zone, not the device's, and a day or night string resource holds them.
 */
package com.welrovan.smart.android.weather.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welrovan.smart.android.weather.R;
import com.welrovan.smart.android.weather.models.OneCallResults;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * Sunrise and sunset at the place, in its local time.
 */
public class SunWindView extends TextView {
    public SunWindView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(OneCallResults weather, boolean isNight) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // The offset in seconds becomes milliseconds: 3600 gives UTC+1, so a sunrise at 05:00 UTC
        // shows as 06:00.
        format.setTimeZone(new SimpleTimeZone(weather.getTimezone() * 1000, "place"));
        // The API times are in seconds, and Date needs milliseconds, hence the factor of 1000.
        String sunrise = format.format(new Date(weather.getSys().getSunrise() * 1000));
        String sunset = format.format(new Date(weather.getSys().getSunset() * 1000));
        setText(getResources().getString(isNight ? R.string.sun_night : R.string.sun_day, sunrise, sunset));
    }
}
