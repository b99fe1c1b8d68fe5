/*
 * Holds one level of BeepTimer's table: lap count, lap duration in milliseconds and speed, filled
 * in BeepTimer's constructor and read through the getters in run().
 */
package com.brimeno.studentfit;

class DataTimer {
    private int laps;
    private int timeLap;
    private double speed;

    public DataTimer(int laps, int timeLap, double speed) {
        this.laps = laps;
        this.timeLap = timeLap;
        this.speed = speed;
    }

    public void setLaps(int laps) {
        this.laps = laps;
    }

    public void setTimeLap(int timeLap) {
        this.timeLap = timeLap;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public int getLaps() {
        return laps;
    }

    public int getTimeLap() {
        return timeLap;
    }

    public double getSpeed() {
        return speed;
    }
}
