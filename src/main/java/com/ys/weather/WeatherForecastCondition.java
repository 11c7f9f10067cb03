package com.ys.weather;

/**
 * 天气数据（WeatherSet 中的一部分）
 */
public class WeatherForecastCondition {
}
