/*
 * Stand-in for com.github.barteksc.pdfviewer.scroll.ScrollHandle (android-pdf-viewer): the type of the
 * configurator's scrollHandle parameter, to which the app passes null.
 */
package com.github.barteksc.pdfviewer.scroll;

/**
 * Declares no methods in this stub, unlike the library's interface, which declares the handle's
 * methods.
 */
public interface ScrollHandle {
}
