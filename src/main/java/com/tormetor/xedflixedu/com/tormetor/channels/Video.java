/*
 * Declares an empty class with no fields or methods.
 */
package com.tormetor.xedflixedu.com.tormetor.channels;

public class Video  {
}
