/*
 * Static validators built on String.matches, so each pattern must cover the whole input, and a
 * null argument throws NullPointerException. The phone pattern takes exactly 11 digits starting
 * with 1, and the MAC pattern accepts only uppercase hex pairs.
 */
package com.zaltavik.software.brsbtlibrary.myapi;

public class RegexOpinion {

    /**
     * 测试手机号是否符合规则
     * @param phoneNo 手机号
     */
    public static boolean isPhoneNo(String phoneNo){
        String regex = "^1([38][0-9]|4[579]|(5[^4])|6[6]|7[0135678]|8[056789]|9[89])\\d{8}$";
        return phoneNo.matches(regex);
    }

    /**
     * 判断字符串是否为mac地址
     */
    public static boolean stringIsMac(String val) {
        String regex = "([A-F0-9]{2}:){5}[A-F0-9]{2}";
        return val.matches(regex);
    }

    /**
     * 测试验证码是否符合规则
     */
    public static boolean isIdentifyingCode(String identifyingCode){
        String regex = "\\d{4}";
        return  identifyingCode.matches(regex);
    }

    /**
     * 验证密码是否符合规则(6-18)个字符，可以使用字母、数字
     */
    public static boolean isPassword(String password){
        String regex = "^[A-Za-z0-9]{6,18}$";
        return password.matches(regex);
    }
}
