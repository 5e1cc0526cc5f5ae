/*
 * Process-wide static settings and session state that request code reads when it builds addresses,
 * signs or encrypts. Every field is a mutable static, so the host sets these values before the SDK
 * calls that read them.
 */
package com.galmera.offline.config;

/**
 * The SDK's settings and session state. DOMAIN is the platform server's address: the host sets it.
 */
public class Config {
    /** The platform server, e.g. http://host:port */
    public static String DOMAIN = "";

    public static String APP_ID = "";
    public static String AREA_ID = "";
    public static String GROUP_ID = "";
    public static String PROMOTERID = "";
    public static String FLOW_ID = "";
    public static String APP_VERSION = "";
    /**
     * SDK_VERSION and GAME_ENGINE start with fixed values; the other identifiers start empty until
     * the host sets them.
     */
    public static String SDK_VERSION = "1.0.0";
    public static String CHANNEL_SDK_VERSION = "";
    public static String GAME_ENGINE = "unity";
    /** -1 until checked; 0 device, 1 simulator */
    public static int DEVICE_TYPE = -1;

    /** The secure session: the 3DES key sent in the handshake and the token that it gave */
    public static String RANDOM_KEY = "";
    /**
     * TOKEN stays empty until a handshake has given one.
     */
    public static String TOKEN = "";

    public static String WEIBO_REDIRECTURL = "https://api.weibo.com/oauth2/default.html";
    public static boolean WB_REGISTERED = false;
}
