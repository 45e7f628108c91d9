/*
 * Declares the game's native entry points, implemented in the gl2jni library. The static block
 * loads that library when the class is first used, so a missing library makes that first use fail.
 */
package com.eltario.poolbarfree;

import android.app.Activity;

public class GL2JNILib {

	static {
		System.loadLibrary("gl2jni");
	}

	/**
	 * @param width the current view width
	 * @param height the current view height
	 */
	public static native void init(Activity parent, int width, int height);
	public static native void step(int milliSec);
	public static native void onTouchBegin(int x, int y);
	public static native void onTouchMove(int x, int y);
	public static native void onTouchEnd(int x, int y);
	public static native void pause();
	public static native void resume();
}
