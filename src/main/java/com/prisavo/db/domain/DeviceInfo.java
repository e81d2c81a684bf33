/*
 * Plain holder of one stored fact: the key and its string value.
 */
package com.prisavo.db.domain;

/**
 * One fact of the device-info store: its name and value.
 */
public class DeviceInfo {
    public String name;
    public String statusDetailInfo;
}
