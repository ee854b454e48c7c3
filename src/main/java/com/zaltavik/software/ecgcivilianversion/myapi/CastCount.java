/*
 * Holds the selected test user's profile in static fields shared by the whole process; each
 * initUnicode call replaces all five values together.
 */
package com.zaltavik.software.ecgcivilianversion.myapi;

/**
 * 保存当前选中测试用户的资料
 */
public class CastCount {
    private static String name;
    private static int sex;
    private static int age;
    private static int height;
    private static int weight;

    //sex: 0 男, 1 女
    public static void initUnicode(String name, int sex, int age, int height, int weight) {
        CastCount.name = name;
        CastCount.sex = sex;
        CastCount.age = age;
        CastCount.height = height;
        CastCount.weight = weight;
    }
}
