/*
 * Stand-in (see CropImage): only the guideline setting the app names.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines {
        ON
    }
}
