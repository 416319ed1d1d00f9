/*
 * Shared string constants: key names whose value equals their own name, report labels that carry
 * their unit in parentheses, and server and weather API base URLs.
 */
package com.dramevia.gps.helpers;

public class AppConfig {
    public final static String DEVICE_NAME ="DEVICE_NAME";
    public final static String IMEI ="IMEI";
    public final static String FN_OBJECT_FETCHED ="FN_OBJECT_FETCHED";
    public final static String AVERAGE_SPEED ="Average Speed (kph)";
    public final static String TOP_SPEED ="Top Speed (kph)";
    public final static String STOP_COUNT ="Stop Count (number)";
    public final static String MOVE_DURATION ="Move Duration (hour)";
    public final static String STOP_DURATION ="Stop Duration (hour)";
    public final static String OVERSPEED_COUNT ="Overspeed Count (number)";
    public final static String FUEL_CONSUMPTION ="Fuel Consumption (liters)";
    public final static String AVG_FUEL ="Avg. fuel cons. (100 km) (liters)";
    public final static String FUEL_COST ="Fuel Cost (EUR)";
    public final static String ENGINE_IDLE ="Engine Idle (hours)";
    public final static String ENGINE_WORK ="Engine Work (hours)";
    public final static String DISTANCE_REPORT ="Distance Report (km)";
    public static final String SERVER_1 = "http://server-one.example";
    public static final String SERVER_2 = "http://server-two.example";
    /**
     * Fixed when the class is initialized; changes that Helper.getBaseUrl would report later are
     * not reflected here.
     */
    public static final String BASE_URL = Helper.getBaseUrl();
    public static final String HOSTING_URL = "http://hosting.example";
    public static final String WEATHER_API_URL = "http://api.openweathermap.org/data/2.5/weather";

}
