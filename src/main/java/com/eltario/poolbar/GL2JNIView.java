/*
 * Binds a GLES 2 surface to the native engine in GL2JNILib: the view is its own renderer, so the
 * GL thread calls onSurfaceChanged, which runs init and starts the frame clock, then onDrawFrame
 * once per frame, while the UI thread forwards touches and pause or resume.
 */
package com.eltario.poolbar;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// Game view: a GLES 2 surface whose renderer hands frames and touches to the native engine

public class GL2JNIView extends GLSurfaceView implements GLSurfaceView.Renderer {
	private long lastFrame;

	public GL2JNIView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Must come before setRenderer; GLSurfaceView throws if the client version is set after a
		// renderer.
		setEGLContextClientVersion(2);
		setRenderer(this);
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX(), y = (int) event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: GL2JNILib.onTouchBegin(x, y); break;
			case MotionEvent.ACTION_MOVE: GL2JNILib.onTouchMove(x, y); break;
			case MotionEvent.ACTION_UP: GL2JNILib.onTouchEnd(x, y); break;
		}
		return true;
	}

	@Override public void onPause() {
		super.onPause();
		GL2JNILib.pause();
	}

	@Override public void onResume() {
		super.onResume();
		GL2JNILib.resume();
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) { }

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GL2JNILib.init(PoolBarActivityFree.mActivity, width, height);
		lastFrame = SystemClock.uptimeMillis();
	}

	public void onDrawFrame(GL10 gl) {
		long now = SystemClock.uptimeMillis();
		// Milliseconds since the previous frame, or since init for the first one: init at 1000 and
		// a frame at 1016 give step(16).
		GL2JNILib.step((int) (now - lastFrame));
		lastFrame = now;
	}
}
