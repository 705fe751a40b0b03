package com.welrovan.smart.android.weather.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welrovan.smart.android.weather.WeatherXActivity;

/**
 * A TextView in the weather-icons font, for texts that hold its icon characters.
 */
public class WeatherIconTextView extends TextView {
    public WeatherIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(WeatherXActivity.getTypeface(context));
    }
}
