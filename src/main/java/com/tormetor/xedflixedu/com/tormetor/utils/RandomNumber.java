/*
 * Returns a pseudorandom int from min to max, both ends inclusive.
 */
package com.tormetor.xedflixedu.com.tormetor.utils;

import java.util.Random;

public class RandomNumber {
    public static int randomNumberInRange(int min, int max) {
        Random r = new Random();
        return r.nextInt(max - min + 1) + min;
    }
}
