package app.video.encoder;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws an I420 frame into the current EGL surface: three luminance textures (Y, U, V) and a
 * BT.601 conversion in the fragment shader. GL objects are created on the first draw, on the
 * context current then.
 */
public final class YuvRenderer {
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D yTex;\n"
            + "uniform sampler2D uTex;\n"
            + "uniform sampler2D vTex;\n"
            + "void main() {\n"
            + "  float y = texture2D(yTex, vTexCoord).r;\n"
            + "  float u = texture2D(uTex, vTexCoord).r - 0.5;\n"
            + "  float v = texture2D(vTex, vTexCoord).r - 0.5;\n"
            + "  y = 1.1643 * (y - 0.0625);\n"
            + "  gl_FragColor = vec4(y + 1.5958 * v, y - 0.39173 * u - 0.8129 * v, y + 2.017 * u, 1.0);\n"
            + "}\n";
    // Triangle strip over the whole viewport; texture row 0 (the first image row) at the top.
    private static final float[] VERTICES = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f,
    };

    private int program;
    private final int[] textures = new int[3];
    private FloatBuffer vertexBuffer;

    public final void drawFrame(ByteBuffer i420, int width, int height) {
        if (program == 0) init();
        final int chromaWidth = (width + 1) / 2;
        final int chromaHeight = (height + 1) / 2;
        final int ySize = width * height;
        final int uvSize = chromaWidth * chromaHeight;
        GLES20.glUseProgram(program);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        upload(0, slice(i420, 0, ySize), width, height);
        upload(1, slice(i420, ySize, uvSize), chromaWidth, chromaHeight);
        upload(2, slice(i420, ySize + uvSize, uvSize), chromaWidth, chromaHeight);
        final int position = GLES20.glGetAttribLocation(program, "aPosition");
        final int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(position);
        vertexBuffer.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    public final void release() {
        if (program != 0) {
            GLES20.glDeleteTextures(3, textures, 0);
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    private static ByteBuffer slice(ByteBuffer buffer, int offset, int length) {
        ByteBuffer dup = buffer.duplicate();
        dup.position(offset);
        dup.limit(offset + length);
        return dup.slice();
    }

    private void upload(int unit, ByteBuffer plane, int width, int height) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
    }

    private void init() {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);
        GLES20.glGenTextures(3, textures, 0);
        final String[] names = {"yTex", "uTex", "vTex"};
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, names[i]), i);
        }
        vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(VERTICES).position(0);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
