/*
 * Holds one shared string constant used to report a parse failure.
 */
package com.zaltavik.software.brsbtlibrary.myapi;

public class ChineseString {
    public static final String ANALYSIS_ERROR = "解析错误";
}
