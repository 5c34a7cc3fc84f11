/*
 * Sugar ORM entity in which each public field maps to a column of MOBILE_SETTING, and rows are
 * looked up by key1. Sugar needs the empty constructor to build rows from queries, while the full
 * constructor creates new rows to store.
 */
package com.garladex.rewardclub.db;

import com.orm.SugarRecord;

/**
 * One row of the mobile settings that getSettings returns. SplashScreenActivity replaces the whole
 * MOBILE_SETTING table with them; AppUtils reads them back by key1.
 */
public class MobileSetting extends SugarRecord {
    public String key1;
    public String key2;
    public String key3;
    public String value1;
    public String value2;
    public String value3;

    public MobileSetting() {
    }

    public MobileSetting(String key1, String key2, String key3, String value1, String value2, String value3) {
        this.key1 = key1;
        this.key2 = key2;
        this.key3 = key3;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
    }
}
