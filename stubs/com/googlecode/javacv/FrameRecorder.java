// Stand-in for JavaCV 0.x's FrameRecorder, which no registry serves: only its Exception is used.
package com.googlecode.javacv;

/**
 * Unlike JavaCV's, this declares no recording methods.
 */
public abstract class FrameRecorder {

	public static class Exception extends java.lang.Exception {
		public Exception(Throwable cause) {
			super(cause);
		}
	}
}
