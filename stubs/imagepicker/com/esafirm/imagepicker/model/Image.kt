/* Stand-in for com.esafirm.imagepicker.model.Image (esafirm image picker): one picked image. */
package com.esafirm.imagepicker.model

import android.net.Uri

class Image(val uri: Uri)
