/*
 * Holds one ball's bitmap, array index and current position, and remembers the position it was
 * built with so callers can tell whether it moved and animate it back. The setters are
 * package-private, so only classes in this package move a ball.
 */
package com.qualevel.android.activity.tools;

import android.graphics.Bitmap;

public class Ball {
	private int coordX = 0;
	private int coordY = 0;
	private int startingCoordX = 0;
	private int startingCoordY = 0;
	private Bitmap img;
	private int index;

	public Ball(Bitmap aImg, int aX, int aY, int idx) {
		img = aImg;
		coordX = aX;
		startingCoordX = coordX;
		coordY = aY;
		startingCoordY = coordY;
		index = idx;
	}
	
	void setX(int newValue) {
	  coordX = newValue;
	}
	
	public int getX() {
	  return coordX;
	}
	
	void setY(int newValue) {
	  coordY = newValue;
	}
	
	public int getY() {
	  return coordY;
	}

	public int getStartingY() {
		return startingCoordY;
	}

	public int getStartingX() {
		return startingCoordX;
	}
	
	/**
	 * True as soon as either coordinate differs from the construction position, even by one pixel.
	 */
	public boolean wasMoved() {
		return (coordX != startingCoordX || coordY != startingCoordY);
	}
	
	public Bitmap getBitmap() {
		return img;
	}
	
	public int getIndex() {
		return index;
	}
	
}
