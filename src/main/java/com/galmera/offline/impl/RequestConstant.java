/*
 * Builds the public-key, handshake and web-pay URLs by appending fixed paths to Config.DOMAIN,
 * which is read on every call.
 */
package com.galmera.offline.impl;

import com.galmera.offline.config.Config;

public class RequestConstant {

    public static String getPublickeyUrl() {
        return Config.DOMAIN + "/v1/security/publickey";
    }

    public static String getHandShakeUrl() {
        return Config.DOMAIN + "/v1/security/handshake";
    }

    public static String getPayWeb() {
        return Config.DOMAIN + "/v1/gchannel/pay/web";
    }
}
