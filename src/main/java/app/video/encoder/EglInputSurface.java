/*
 * Wraps an EGL display, context and surface that frames are drawn into for encoding. Given a
 * window Surface, it creates a recordable window surface, trying an ES3 config first and falling
 * back to ES2. Without one, it creates an ES3 pbuffer of the given size. renderI420 and
 * renderToSurface draw a byte buffer through YuvRenderer, while renderFromSurface blits from
 * another EGL surface with GLES30. Each render call makes the context current and unbinds it
 * before returning, and release tears down the EGL objects and the window.
 */
package app.video.encoder;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

public final class EglInputSurface {

    public EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    public EGLContext context = EGL14.EGL_NO_CONTEXT;
    public EGLSurface surface = EGL14.EGL_NO_SURFACE;
    public int width = 0;
    public int height = 0;
    public final EGLConfig eglConfig;
    public final YuvRenderer glRenderer;
    public Surface window;
    /**
     * True only for an ES3 context created with a real share context.
     */
    public final boolean sharedContext;

    public EglInputSurface(Surface surface, EGLContext shareContext, int width, int height) {
        int version; EGLConfig cfg;
        glRenderer = new YuvRenderer();
        window = surface;
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] vers = new int[2];
        // On success, vers[0] and vers[1] receive the EGL major and minor version.
        if (!EGL14.eglInitialize(display, vers, 0, vers, 1)) {
            display = null;
            throw new RuntimeException("unable to initialize EGL14");
        }
        if (window != null) {
            cfg = chooseConfig(3, EGL14.EGL_WINDOW_BIT);
            version = 3;
            if (cfg == null) {
                cfg = chooseConfig(2, EGL14.EGL_WINDOW_BIT);
                version = 2;
            }
            if (cfg == null) {
                EGL14.eglTerminate(display);
                throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
            }
            int[] args = {EGL14.EGL_NONE};
            EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, cfg, window, args, 0);
            this.surface = eglSurface;
            checkEglError("eglCreateWindowSurface");
        } else {
            EGLConfig cfg2 = chooseConfig(3, EGL14.EGL_PBUFFER_BIT);
            if (cfg2 == null) {
                EGL14.eglTerminate(display);
                throw new RuntimeException("unable to find RGB888+recordable ES3 EGL config");
            }
            // EGL_LARGEST_PBUFFER set to 1 asks EGL for the largest pbuffer it can give if the
            // requested size is not available; the fields still store the requested size.
            int[] args2 = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_LARGEST_PBUFFER, 1, EGL14.EGL_NONE};
            EGLSurface eglPbufferSurface = EGL14.eglCreatePbufferSurface(display, cfg2, args2, 0);
            this.surface = eglPbufferSurface;
            checkEglError("eglCreatePbufferSurface");
            this.width = width;
            this.height = height;
            cfg = cfg2;
            version = 3;
        }
        if (this.surface == null) {
            throw new RuntimeException("surface was null");
        }
        int[] args3 = {EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL14.EGL_NONE};
        // A null share context becomes EGL_NO_CONTEXT, which creates an unshared context.
        EGLContext shareContext2 = shareContext == null ? EGL14.EGL_NO_CONTEXT : shareContext;
        EGLContext eglContext = EGL14.eglCreateContext(display, cfg, shareContext2, args3, 0);
        context = eglContext;
        checkEglError("eglCreateContext");
        if (eglContext == null) {
            EGL14.eglDestroySurface(display, this.surface);
            EGL14.eglTerminate(display);
            throw new RuntimeException("null context");
        }
        eglConfig = cfg;
        sharedContext = version == 3 && shareContext != null && shareContext != EGL14.EGL_NO_CONTEXT;
    }

    /**
     * On any EGL error, destroys whatever surface and context exist, terminates the display,
     * resets the fields to the EGL "no" values and throws, so the instance cannot be used after a
     * failed step.
     */
    public final void checkEglError(String operation) {
        int check = EGL14.eglGetError();
        if (check != EGL14.EGL_SUCCESS) {
            EGLDisplay eglDisplay = display;
            if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                EGLSurface eglSurface = surface;
                if (eglSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(eglDisplay, eglSurface);
                }
                EGLContext eglContext = context;
                if (eglContext != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(display, eglContext);
                }
                EGL14.eglTerminate(display);
            }
            display = EGL14.EGL_NO_DISPLAY;
            context = EGL14.EGL_NO_CONTEXT;
            surface = EGL14.EGL_NO_SURFACE;
            throw new RuntimeException(operation + ": EGL error: 0x" + Integer.toHexString(check));
        }
    }

    public final EGLConfig chooseConfig(int glVersion, int surfaceType) {
        // Asks for 8-bit RGBA with EGL_RECORDABLE_ANDROID; for ES3 both the ES3 and ES2 renderable
        // bits are set.
        int[] attribute_list = {EGL14.EGL_SURFACE_TYPE, surfaceType, EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, glVersion >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR | EGL14.EGL_OPENGL_ES2_BIT : EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(display, attribute_list, 0, configs, 0, configs.length, numConfigs, 0)) {
            return null;
        }
        // numConfigs is not read; when no config matches, configs[0] stays null, so the result is
        // null just as when the call fails.
        return configs[0];
    }

    public final void release() {
        // Binds the context first so the renderer's release runs with this context current, then
        // unbinds it before the surface and context are destroyed.
        EGL14.eglMakeCurrent(display, surface, surface, context);
        glRenderer.release();
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        Surface windowSurface = window;
        if (windowSurface != null) {
            windowSurface.release();
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        surface = EGL14.EGL_NO_SURFACE;
        window = null;
    }

    /**
     * Uses this surface for drawing and readSurface for reading, and copies the read framebuffer
     * into the draw one; glBlitFramebuffer needs an ES3 context.
     */
    public final void renderFromSurface(EGLSurface readSurface, int width, int height, long ptsUs) {
        if (EGL14.eglMakeCurrent(display, surface, readSurface, context)) {
            GLES20.glViewport(0, 0, width, height);
            // copy the read surface's color buffer into the draw surface
            GLES30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GLES20.GL_COLOR_BUFFER_BIT, GLES20.GL_NEAREST);
            // eglPresentationTimeANDROID takes nanoseconds, so microseconds are multiplied by
            // 1000; 33333 µs becomes 33333000 ns.
            EGLExt.eglPresentationTimeANDROID(display, surface, ptsUs * 1000);
            // Swapping submits the drawn frame with that timestamp to the window surface.
            EGL14.eglSwapBuffers(display, surface);
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            return;
        }
        // If makeCurrent fails, the frame is only logged and not drawn.
        Log.w("renderFromSurface", "makeCurrent");
    }

    public final void renderI420(long ptsUs, ByteBuffer byteBuffer, int width, int height) {
        if (EGL14.eglMakeCurrent(display, surface, surface, context)) {
            GLES20.glViewport(0, 0, width, height);
            glRenderer.drawFrame(byteBuffer, width, height);
            EGLExt.eglPresentationTimeANDROID(display, surface, ptsUs * 1000);
            EGL14.eglSwapBuffers(display, surface);
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            return;
        }
        Log.w("renderI420", "makeCurrent");
    }

    public final EGLSurface renderToSurface(ByteBuffer byteBuffer, int width, int height) {
        EGLSurface current = surface;
        // Recreates the pbuffer when the requested size differs from the stored one; for example,
        // stored 1280x720 and a call with 1920x1080 destroys the old surface and creates a new
        // 1920x1080 one.
        if (current != null && current != EGL14.EGL_NO_SURFACE && (this.width != width || this.height != height)) {
            int[] attribute_list = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_LARGEST_PBUFFER, 1, EGL14.EGL_NONE};
            EGL14.eglDestroySurface(display, current);
            surface = EGL14.eglCreatePbufferSurface(display, eglConfig, attribute_list, 0);
            this.width = width;
            this.height = height;
        }
        if (EGL14.eglMakeCurrent(display, surface, surface, context)) {
            GLES20.glViewport(0, 0, width, height);
            glRenderer.drawFrame(byteBuffer, width, height);
            // No swap is done here; the drawn content stays in the surface that is returned.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            return surface;
        }
        Log.w("renderToSurface", "makeCurrent");
        // Returns null when the context cannot be made current.
        return null;
    }
}
