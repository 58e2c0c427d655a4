/*
 * Stand-in for com.vansuita.pickimage.bundle.PickSetup (PickImage), which the registry does not serve: only the
 * setters the app calls, and the getters the stand-in dialog reads. The progress text and the video switch are
 * kept only: this dialog shows no progress and picks pictures alone.
 */
package com.vansuita.pickimage.bundle;

import com.vansuita.pickimage.enums.EPickType;

import java.io.Serializable;

public class PickSetup implements Serializable {

    private String title = "Choose";
    private String cameraButtonText = "Camera";
    private String galleryButtonText = "Gallery";
    private String cancelText = "Cancel";
    private String progressText = "Loading...";
    private int maxSize;
    private EPickType[] pickTypes = {EPickType.CAMERA, EPickType.GALLERY};
    private boolean video;

    public PickSetup setTitle(String title) {
        this.title = title;
        return this;
    }

    public PickSetup setCameraButtonText(String text) {
        this.cameraButtonText = text;
        return this;
    }

    public PickSetup setGalleryButtonText(String text) {
        this.galleryButtonText = text;
        return this;
    }

    public PickSetup setCancelText(String text) {
        this.cancelText = text;
        return this;
    }

    public PickSetup setProgressText(String text) {
        this.progressText = text;
        return this;
    }

    /** The longest side, in pixels, of a picked picture; 0 keeps its size. */
    public PickSetup setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public PickSetup setPickTypes(EPickType... pickTypes) {
        this.pickTypes = pickTypes;
        return this;
    }

    public PickSetup setVideo(boolean video) {
        this.video = video;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getCameraButtonText() {
        return cameraButtonText;
    }

    public String getGalleryButtonText() {
        return galleryButtonText;
    }

    public String getCancelText() {
        return cancelText;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public EPickType[] getPickTypes() {
        return pickTypes;
    }
}
