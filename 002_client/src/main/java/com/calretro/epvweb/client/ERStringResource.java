/*
 * Fixed English words for wording a patient's age (singular and plural units and "old") and sex;
 * each method returns the same literal on every call.
 */
package com.calretro.epvweb.client;

public class ERStringResource {
    public static String year() { return "year"; }
    public static String year_plural() { return "years"; }
    public static String month() { return "month"; }
    public static String month_plural() { return "months"; }
    public static String week() { return "week"; }
    public static String week_plural() { return "weeks"; }
    public static String day() { return "day"; }
    public static String day_plural() { return "days"; }
    public static String old() { return "old"; }
    public static String female() { return "Female"; }
    public static String male() { return "Male"; }
    public static String sex() { return "Sex"; }
}
