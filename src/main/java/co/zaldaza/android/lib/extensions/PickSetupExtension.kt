package co.zaldaza.android.lib.extensions

import com.vansuita.pickimage.bundle.PickSetup
import com.vansuita.pickimage.enums.EPickType

/**
 * Extension functions for [PickSetup]
 */

fun PickSetup.default() = this.setCameraButtonText("\uce74\uba54\ub77c                                                                                                                                    ")
        .setGalleryButtonText("\uc568\ubc94                                                                                                                                     ")
        .setTitle("\uc0ac\uc9c4\ucca8\ubd80")
        .setCancelText("\ucde8\uc18c")
        .setMaxSize(2000)
        .setPickTypes(EPickType.CAMERA, EPickType.GALLERY)
        .setProgressText("\ucc98\ub9ac\uc911..")
        .setVideo(false)
