/*
 * Stand-in for the count-down view library's state holder (com.countdownview.core.TimerConstants):
 * whether the sleep timer runs and how many milliseconds it has left.
 */
package com.countdownview.core;

public class TimerConstants {

    public static boolean isTimerRunning;
    public static long currentMillis;
}
