/*
 * Declares the static entry points into the native gl2jni library: setup with a parent activity
 * and size, a per-step time value, pause and resume, and touch positions.
 */
package com.eltario.poolbar;

import android.app.Activity;

// Wrapper for native library

public class GL2JNILib {

     static {
         // Runs once when the class is first used, so the library is loaded before any native
         // method is called.
         System.loadLibrary("gl2jni");
     }

    public static native void init(Activity parent, int width, int height);
    public static native void step(int milliSec);
    
    public static native void pause();
    public static native void resume();
    
    public static native void onTouchBegin(int x, int y);
    public static native void onTouchEnd(int x, int y);
    public static native void onTouchMove(int x, int y);    
}
