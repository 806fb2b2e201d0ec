package com.garromex.app

import android.content.Context
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt

/**
 * Probes OpenGL ES support at runtime.
 */
internal object GlCaps {

    /** True if the device advertises OpenGL ES >= 3.0 and offers a GLES3 EGL config. */
    fun gles3(context: Context): Boolean =
        glEsVersion(context) >= 0x30000 && es3Config

    /** True if the device advertises OpenGL ES >= 3.2 and offers a GLES3 EGL config. */
    fun gles32(context: Context): Boolean =
        glEsVersion(context) >= 0x30002 && es3Config

    private fun glEsVersion(context: Context): Int {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        // The major version is in the upper 16 bits and the minor in the lower, so 0x30002 means
        // 3.2.
        return am.deviceConfigurationInfo.reqGlEsVersion
    }

    /** Cached probe: does this device open and offer a GLES3 EGL config? */
    private val es3Config: Boolean by lazy {
        try {
            val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            if (display == EGL14.EGL_NO_DISPLAY) false
            else {
                val version = IntArray(2)
                // The major version is written to version[0] and the minor to version[1].
                if (!EGL14.eglInitialize(display, version, 0, version, 1)) false
                else {
                    // The list of attribute and value pairs must end with EGL_NONE.
                    val attrs = intArrayOf(
                        EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                        EGL14.EGL_RED_SIZE, 8,
                        EGL14.EGL_GREEN_SIZE, 8,
                        EGL14.EGL_BLUE_SIZE, 8,
                        EGL14.EGL_DEPTH_SIZE, 16,
                        EGL14.EGL_NONE
                    )
                    val configs = arrayOfNulls<EGLConfig>(1)
                    val num = IntArray(1)
                    // eglChooseConfig can succeed with zero matches, so a true result also needs
                    // num[0] > 0.
                    val ok = EGL14.eglChooseConfig(
                        display, attrs, 0, configs, 0, 1, num, 0
                    ) && num[0] > 0
                    ok
                }
            }
        } catch (t: Throwable) {
            // Any failure counts as no GLES3 config, and lazy keeps that result.
            false
        }
    }
}
