package com.baidu.pass.gid.utils;

/**
 * The SDK's own events; their names carry the "pp_" prefix that only system events may use.
 */
public class GIDEvent {
    public static final Event BUSINESS_APP_PROCESS_START = new Event("pp_app_process_start", true);
    public static final Event BUSINESS_ACCOUNT_LOGIN = new Event("pp_account_login", true);
    public static final Event BUSINESS_ACCOUNT_REG = new Event("pp_account_reg", true);
    public static final Event BUSINESS_GET_GID = new Event("pp_get_gid", true);
    public static final Event BUSINESS_LOGOUT = new Event("pp_logout", true);
    public static final Event SYSTEM_SCREEN_ON = new Event("pp_screen_on", true);
    public static final Event SYSTEM_NETWORK_CHANGE_TO_AVALIABLE = new Event("pp_network_to_available", true);
    public static final Event SYSTEM_NETWORK_CHANGE_MOB_TO_WIFI = new Event("pp_network_mob_to_wifi", true);
    public static final Event SYSTEM_NETWORK_CHANGE_WIFI_TO_MOB = new Event("pp_network_wifi_to_mob", true);
    public static final Event TIME_FREQ = new Event("pp_time_freq", true);
}
