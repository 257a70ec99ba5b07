/*
 * Shared constants; SP_NAME names the preferences file that AppUtil reads and writes.
 */
package com.jaltevan.zhiyuxiaoshuoread.utils;

public interface Constants {
    String WX_APP_ID = "";
    String SP_NAME = "config";
}
