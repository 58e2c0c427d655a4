/* Stand-in for com.vansuita.pickimage.enums.EPickType (PickImage): where a picture comes from. */
package com.vansuita.pickimage.enums;

public enum EPickType {
    CAMERA, GALLERY
}
