/*
 * Pairs a text label with an integer count, both public and mutable.
 */
package com.brivenia.face.video;

public class LabeledValue
{
    public String text;

    public int count; 

    public LabeledValue(String name, int count) {
        this.text = name;
        this.count = count;
    }
   
}
