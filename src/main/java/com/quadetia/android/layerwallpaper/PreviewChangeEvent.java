/*
 * Carries changes made in a preview: a new selected position, new image paths, and indices of
 * deleted images. Each setter also raises a flag, so a receiver can tell which fields were set,
 * even when the value set equals the default.
 */
package com.quadetia.android.layerwallpaper;

public class PreviewChangeEvent {

	private int newPosition = 0;
	private String[] imagePaths = null;
    private int[] imageDeleted = null;
	/**
	 * The flags are never cleared; once set, they stay true for the life of the event.
	 */
	private boolean positionChanged = false;
	private boolean imagePathChanged = false;
	private boolean imageDeletedChanged = false;
		
	public int getNewPosition() {
		return newPosition;
	}
	
	/**
	 * Marks the position as changed even for 0, which the getter alone cannot tell apart from
	 * unset.
	 */
	public void setNewPosition(int newPosition) {
		positionChanged = true;
		this.newPosition = newPosition;
	}
	
	public String[] getNewImagePath() {
		return imagePaths;
	}
	
	/**
	 * Keeps the given array reference; later changes to that array show through the getter.
	 */
	public void setNewImagePath(String[] newImagePath) {
		imagePathChanged = true;
		this.imagePaths = newImagePath;
	}
	
	public boolean isPositionChanged() {
		return positionChanged;
	}
	
	public boolean isImagePathChanged() {
		return imagePathChanged;
	}

    /**
     * @return the imageDeleted
     */
    public int[] getImageDeleted() {
        return imageDeleted;
    }

    /**
     * @param imageDeleted the imageDeleted to set
     */
    public void setImageDeleted(int[] imageDeleted) {
        imageDeletedChanged = true;
        this.imageDeleted = imageDeleted;
    }

    public boolean isImageDeletedChanged() {
        return imageDeletedChanged;
    }
	
}
