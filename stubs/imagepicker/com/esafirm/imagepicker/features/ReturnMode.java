/* Stand-in for com.esafirm.imagepicker.features.ReturnMode (esafirm image picker): the modes the app names. */
package com.esafirm.imagepicker.features;

public enum ReturnMode {
    NONE, CAMERA_ONLY
}
