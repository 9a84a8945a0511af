package com.baidu.pass.ndid.base.utils;

/**
 * The passport environment the SDKs talk to. The JVM system property "passport.host" (scheme and
 * host, e.g. http://127.0.0.1:8080) points every environment at another server.
 */
public enum BaiduPassDomain {
    DOMAIN_ONLINE("https://passport.example", "https://passport.example");

    private final String passportHost;
    private final String configHost;

    BaiduPassDomain(String passportHost, String configHost) {
        this.passportHost = passportHost;
        this.configHost = configHost;
    }

    public String getPassportHost() {
        return System.getProperty("passport.host", passportHost);
    }

    public String getConfigHost() {
        return System.getProperty("passport.host", configHost);
    }
}
