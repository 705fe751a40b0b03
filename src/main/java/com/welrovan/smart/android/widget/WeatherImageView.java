package com.welrovan.smart.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the art of a weather condition: the drawable "weather_" + the tag of WeatherIconMap.
 */
public class WeatherImageView extends ImageView {
    public WeatherImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadData(String tag) {
        int id = getResources().getIdentifier("weather_" + tag, "drawable", getContext().getPackageName());
        setImageResource(id);
        setContentDescription(tag);
    }
}
