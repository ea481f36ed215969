/*
 * Holds a time span split into days, hours, minutes and seconds. The parts are set once through
 * the constructor and only read back through the getters, since there are no setters.
 */
package com.cymevex.qhkh.model;

import java.io.Serializable;

/**
 * 时间间隔：天、时、分、秒
 */
public class IntevalTime implements Serializable {

    private int days;
    private int hours;
    private int minutes;
    private int seconds;

    /**
     * The no-argument form leaves all four parts at zero.
     */
    public IntevalTime() {
    }

    public IntevalTime(int days, int hours, int minutes, int seconds) {
        this.days = days;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    public int getDays() {
        return days;
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getSeconds() {
        return seconds;
    }
}
