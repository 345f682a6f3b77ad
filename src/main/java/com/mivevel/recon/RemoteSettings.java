/*
 * Every getter reads RemoteConfig at call time, so values follow the latest config. A blank remote
 * value (null, empty or whitespace) falls back to RemoteConfig's default for that key. Numeric
 * values are parsed as longs, and an unparseable remote number also falls back to the default.
 */
package com.mivevel.recon;

/**
 * Static face of {@link RemoteConfig#INSTANCE}: a remote value when one is set, else the fallback.
 */
final class RemoteSettings {

    private RemoteSettings() {
    }

    static void init(MivevelContext context) {
        RemoteConfig.INSTANCE.init(context);
    }

    static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    static String getConfigStringWithFallback(String key, String fallback) {
        String value = RemoteConfig.INSTANCE.getValue(key);
        return isBlank(value) ? fallback : value;
    }

    static String getConfigString(String key) {
        return getConfigStringWithFallback(key, RemoteConfig.INSTANCE.getDefault(key));
    }

    static boolean getConfigBoolean(String key) {
        // parseBoolean is true only for "true" in any case, e.g. "TRUE" is true, while "yes" and
        // null are false.
        return Boolean.parseBoolean(getConfigString(key));
    }

    static long getCallbackTimeout() {
        return getConfigLong("status_callback_timeout");
    }

    static int getConnectTimeout() {
        return (int) getConfigLong("http_connection_timeout");
    }

    static long getCacheTtlSeconds() {
        return getConfigLong("cache_ttl");
    }

    /**
     * A remote "abc" throws, is reported and the default is parsed instead; if the default cannot
     * be parsed either, that exception reaches the caller.
     */
    private static long getConfigLong(String key) {
        try {
            return Long.parseLong(getConfigString(key));
        } catch (NumberFormatException e) {
            // A remote value that is not a number gives way to the default.
            ErrorReporter.report(e);
            return Long.parseLong(RemoteConfig.INSTANCE.getDefault(key));
        }
    }
}
