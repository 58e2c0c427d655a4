/*
 * Stand-in for com.esafirm.imagepicker.features.ImagePickerConfig (esafirm image picker), which the registry does
 * not serve: only the members the app sets (the app both calls setters and assigns properties, hence Java). The
 * picker is the system's gallery, so only the limit takes effect; the rest belonged to the library's own screen
 * and is kept only.
 */
package com.esafirm.imagepicker.features;

public class ImagePickerConfig {

    private String doneButtonText;
    private boolean folderMode;
    private int limit;
    private ReturnMode returnMode = ReturnMode.NONE;

    public String getDoneButtonText() {
        return doneButtonText;
    }

    public void setDoneButtonText(String doneButtonText) {
        this.doneButtonText = doneButtonText;
    }

    public void setFolderMode(boolean folderMode) {
        this.folderMode = folderMode;
    }

    /** The most images one pick returns; 0 is no limit. */
    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public ReturnMode getReturnMode() {
        return returnMode;
    }

    public void setReturnMode(ReturnMode returnMode) {
        this.returnMode = returnMode;
    }
}
