/*
 * Declares an empty public class with no members of its own.
 */
package com.zaltavik.software.brsbtlibrary.myapi;

public class HeartRateCountManager {
}
