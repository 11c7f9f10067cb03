/*
 * A small vertical view that stacks a weather icon above a line of text, both filled in from
 * outside through two setters.
 */
package com.ys.weather;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SingleWeatherInfoView  extends LinearLayout{

	
	 private  ImageView myWeatherImageView    = null;
     private  TextView  myTempTextView  = null;

     public SingleWeatherInfoView(Context context) {
             super(context);
     }
     /**
      * Only this constructor, used when the view is inflated from layout XML, creates the icon and
      * text children that the setters write to.
      */
     public SingleWeatherInfoView(Context context, AttributeSet attrs) {
             super(context, attrs);

             myWeatherImageView = new ImageView(context);
             myWeatherImageView.setPadding(20, 0,10,5);

             myTempTextView = new TextView(context);
             myTempTextView.setTextSize(12);

             setOrientation(VERTICAL);
             setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
             // The icon is fixed at 105 by 105 pixels and the text column at 150 pixels wide, with
             // its height following the content.
             addView(myWeatherImageView, new LinearLayout.LayoutParams(105,105));
             addView(myTempTextView, new LinearLayout.LayoutParams(150,LayoutParams.WRAP_CONTENT));
     }

     public void setWeatherString(String weatherString)
     {
             myTempTextView.setText(weatherString);
     }

     public void setWeatherIcon(int resourceID)
     {
             myWeatherImageView.setImageResource(resourceID);
     }
}
