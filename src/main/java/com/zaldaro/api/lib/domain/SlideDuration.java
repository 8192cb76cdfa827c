/*
 * Named slide speeds with their length in seconds; Slide.getDuration hard-codes the same 3, 4 and
 * 5.
 */
package com.zaldaro.api.lib.domain;

public enum SlideDuration {
    fast(3), normal(4), slow(5);

    private int seconds;

    SlideDuration(int seconds) {
        this.seconds = seconds;
    }

    public int getSeconds(){
        return seconds;
    }
}
