package com.elritix.facedetection.DataModel;

/** A point of the face outline or of a landmark. */
public class CropModel {
    private float x, y;

    public CropModel() {
    }

    public CropModel(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
