/*
 * Holds two public, mutable strings, both set through the constructor.
 */
package com.brivenia.face.video.model;

public class StringPair {
    public String first;
    public String second;

    public StringPair( String aFirst, String aSecond) {
        first = aFirst;
        second = aSecond;

    }
}
