/*
 * Stand-in for the house-ads image record: the app only passes lists of it along.
 */
package com.ads.model;

public class AdImage {
}
