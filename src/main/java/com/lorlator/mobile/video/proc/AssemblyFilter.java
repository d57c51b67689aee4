/*
 * Packs a single-channel luma texture into RGBA texels. Each output texel takes the red channel
 * from four input points, one in each quadrant, at the same relative position. onInit compiles the
 * program and fetches locations. onInitialized disables the filter and logs when the build or any
 * location lookup failed. onDestroy deletes the program through deleteProgram, which is also used
 * on the failure path.
 */
package com.lorlator.mobile.video.proc;

import android.opengl.GLES20;
import android.util.Log;

public class AssemblyFilter extends FilterEffectBaseES2 {
    /**
     * Halving the texture coordinate makes 0..1 span the first quadrant, and adding 0.5 in x, y or
     * both moves to the other three. For example, coordinate (0.4, 0.6) samples (0.2, 0.3), (0.7,
     * 0.3), (0.2, 0.8) and (0.7, 0.8).
     */
    public final static String NLM_ASSEMBLY_VERTEX_SHADER_STR = ""
            + "attribute vec4 position;                        \n"
            + "attribute vec4 inputTextureCoordinate;          \n"
            + "varying vec2 texCoordlt;"
            + "varying vec2 texCoordlb;"
            + "varying vec2 texCoordrt;"
            + "varying vec2 texCoordrb;"
            + "void main()                              \n"
            + "{                                        \n"
            + "    gl_Position = position;              \n"
            + "    texCoordlt = inputTextureCoordinate.xy * 0.5;\n"
            + "    texCoordrt = texCoordlt + vec2(0.5, 0);"
            + "    texCoordlb = texCoordlt + vec2(0.0, 0.5);"
            + "    texCoordrb = texCoordlt + vec2(0.5, 0.5);"
            + "}";

    /**
     * Red comes from the base coordinate, green from x+0.5, blue from y+0.5 and alpha from both
     * offsets, each reading only the first channel of the input.
     */
    public final static String NLM_ASSEMBLY_FRAG_SHADER_STR = ""
            + "precision mediump float;"
            + "varying vec2 texCoordlt;"
            + "varying vec2 texCoordrt;"
            + "varying vec2 texCoordlb;"
            + "varying vec2 texCoordrb;"
            + "uniform sampler2D inputTexture;"
            + "void main() {"
            + "  gl_FragColor = vec4("
            + "texture2D(inputTexture, texCoordlt).x, "
            + "texture2D(inputTexture, texCoordrt).x, "
            + "texture2D(inputTexture, texCoordlb).x, "
            + "texture2D(inputTexture, texCoordrb).x"
            +");}";

    private int mGLAssemblyProgId;
    private int mGLAssemblyAttribPositionLoc ;
    private int mGLAssemblyAttribTextureCoordLoc;
    private int mGLAssemblyUniformTex;

    public AssemblyFilter() {
        mFilterType = 107;
    }

    public void onInit() {
        super.onInit();

        mGLAssemblyProgId = loadProgram(NLM_ASSEMBLY_VERTEX_SHADER_STR, NLM_ASSEMBLY_FRAG_SHADER_STR);

        // Locations are fetched only for a built program; otherwise they keep their default
        // values.
        if (mGLAssemblyProgId <= 0) {
            Log.e("preproc", "AssemblyProdId error");
        }
        else
        {
            mGLAssemblyAttribPositionLoc = GLES20.glGetAttribLocation(mGLAssemblyProgId, "position");
            mGLAssemblyAttribTextureCoordLoc = GLES20.glGetAttribLocation(mGLAssemblyProgId, "inputTextureCoordinate");
            mGLAssemblyUniformTex = GLES20.glGetUniformLocation(mGLAssemblyProgId, "inputTexture");
        }
    }

    public void onInitialized() {
        // deleteProgram leaves the id at -1, so the later call from onDestroy deletes nothing.
        if (mGLAssemblyProgId < 0) {
            deleteProgram();
            mIsInitialized = false;
        } else if (mGLAssemblyAttribPositionLoc < 0 || mGLAssemblyAttribTextureCoordLoc < 0
                || mGLAssemblyUniformTex < 0) {
            Log.e("preproc",
                    "location of aggregate shader in AssemblyFilter: "
                            + mGLAssemblyAttribPositionLoc
                            + ", "
                            + mGLAssemblyAttribTextureCoordLoc
                            + ",, "
                            + mGLAssemblyUniformTex);
            mIsInitialized = false;
        }
        if (mIsInitialized) {
            Log.e("preproc", "AssemblyFilter Filter created successfully");
        } else {
            Log.e("preproc", "Failed to create denoise filter");
        }
    }

    /**
     * Deletes only a positive id and always leaves -1, so repeated calls are harmless.
     */
    private void deleteProgram() {
        if (mGLAssemblyProgId > 0) {
            GLES20.glDeleteProgram(mGLAssemblyProgId);
        }
        mGLAssemblyProgId = -1;
    }

    public void onDestroy() {
        super.onDestroy();
        deleteProgram();
    }

    public void onDraw(int textureId[], int frameBufId) {
        // packs four quadrants of the Y plane into the RGBA channels of one texel
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufId);

        GLES20.glUseProgram(mGLAssemblyProgId);
        // The viewport uses the output size held by the base class, and the target is cleared to
        // zero in all four channels before the quad is drawn.
        GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        mGLCubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAssemblyAttribPositionLoc, 2, GLES20.GL_FLOAT, false, 0,
                mGLCubeBuffer);
        GLES20.glEnableVertexAttribArray(mGLAssemblyAttribPositionLoc);

        mGLTextureBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAssemblyAttribTextureCoordLoc, 2, GLES20.GL_FLOAT, false,
                0, mGLTextureBuffer);
        GLES20.glEnableVertexAttribArray(mGLAssemblyAttribTextureCoordLoc);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The input is bound to unit 0, and the sampler uniform is pointed at that same unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
        GLES20.glUniform1i(mGLAssemblyUniformTex, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public int getInputFormat() {
        return 4;
    }

    public int getOutPutFormat() {
        return 7;
    }

    public boolean adjust(int type, int index) {
        return false;
    }


}
