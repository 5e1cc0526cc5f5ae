/*
 * Endpoints for login, award and order reporting, and undelivered-order lookup, all empty until
 * the host sets them.
 */
package com.galmera.offline.singlegame;

/**
 * GameSDK's server addresses: settings that the host points at its server.
 */
public class Config {
    public static String LOGIN_URL = "";
    public static String REPORT_AWARD_RESULT_URL = "";
    public static String REPORT_ORDER_RESULT_URL = "";
    public static String REQUEST_AWARDINFO_URL = "";
    public static String REQUEST_UNDELIVERED_ORDERINFO_URL = "";
}
