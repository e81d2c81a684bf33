/*
 * Plain data holder for one app entry, with public fields and no behaviour.
 */
package com.prisavo.wae.utils.Market;

/**
 * An installed app as the app manager lists it.
 */
public class AppInfo {
    public String apk_name;
    public String cnName;
    public String version;
    public int ver_code;
    public String ico;
}
