package com.zaltavik.software.brsbtlibrary.entry;

/**
 * 命令常量
 */

public class CommandDate {
    // 五分钟传送一次
    public static final String FIVE_MINUTE_TRANSMISSION ="E820010493e0";
    //十分钟传送一次
    public static final String TEN_MINUTE_TRANSMISSION ="E820010927c0";
    //六十分钟传送一次
    public static final String SIXTY_MINUTE_TRANSMISSION ="E8200136EE80";
}
