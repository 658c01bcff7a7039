// Stand-in for the vendor's VSSP video-service SDK (native library, not served): the GL surface the video is drawn on.
package com.gl.qclt;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class GLFrameSurface extends GLSurfaceView {
	public GLFrameSurface(Context context) {
		super(context);
	}
}
