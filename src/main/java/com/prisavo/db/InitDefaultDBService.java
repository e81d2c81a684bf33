package com.prisavo.db;

/**
 * Default data of the app: the server used when no page or activator has set one.
 */
public class InitDefaultDBService {

    /** base URL of the default server, ending with "/"; set from the server_url string at start */
    public static String mDefaultServerUrl = null;
}
