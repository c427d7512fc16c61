// Stand-in for grafika's FullFrameRect (draws a texture over the whole GL surface with a
// Texture2dProgram): does no GL work and draws nothing; texture ids are handed out in turn.
package com.android.grafika.gles;

public class FullFrameRect {

    private static int sNextTextureId = 1;

    private Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    /**
     * @param doEglCleanup whether the GL context is still current; nothing was made on the GPU
     */
    public void release(boolean doEglCleanup) {
        mProgram = null;
    }

    public Texture2dProgram getProgram() {
        return mProgram;
    }

    /** Draws with another program from now on. */
    public void changeProgram(Texture2dProgram program) {
        mProgram = program;
    }

    public int createTextureObject() {
        synchronized (FullFrameRect.class) {
            return sNextTextureId++;
        }
    }

    public void drawFrame(int textureId, float[] texMatrix) {
    }
}
