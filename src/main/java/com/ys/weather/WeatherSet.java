/*
 * Holds one weather result: general information, the current conditions and a list of forecast
 * conditions.
 */
package com.ys.weather;

import java.util.ArrayList;

public class WeatherSet 
{
    private Information myInformation = null;
    private WeatherCurrentCondition myCurrentCondition = null;
    private ArrayList<WeatherForecastCondition> myForecastConditions = new ArrayList<WeatherForecastCondition>();
	
	public Information getInformation() {
		return myInformation;
	}
	public void setInformation(Information information) {
		this.myInformation = information;
	}
	public WeatherCurrentCondition getMyCurrentCondition() {
		return myCurrentCondition;
	}
	public void setMyCurrentCondition(WeatherCurrentCondition myCurrentCondition) {
		this.myCurrentCondition = myCurrentCondition;
	}
	/**
	 * Returns the live list, so callers add forecasts to it directly; it starts empty and is never
	 * null.
	 */
	public ArrayList<WeatherForecastCondition> getMyForecastConditions() {
		return myForecastConditions;
	}
	public WeatherForecastCondition getLastForecastCondition()
	{
		// Throws IndexOutOfBoundsException when no forecast has been added; with four entries it
		// returns the one at index 3.
		return myForecastConditions.get(myForecastConditions.size() -1);
	}
}
