/*
 * Declares an empty class with no fields or methods.
 */
package com.zaltavik.software.ecgcivilianversion.adapter;

public class UserManagerAdapeer {
}
