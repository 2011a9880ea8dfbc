/*
 * Declares an empty public class with no fields or methods.
 */
package com.brivenia.face.video;

public class Placeholder {
}
