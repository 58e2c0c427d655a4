package co.zaldaza.android.util

const val INNERCAMERA_OPEN = 9982
