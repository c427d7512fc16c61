// Stand-in for grafika's Texture2dProgram (a GL shader program that draws a camera texture, plain,
// black-and-white or through a 3x3 filter kernel): compiles no shader and does no GL work.
package com.android.grafika.gles;

public class Texture2dProgram {

    public enum ProgramType {
        TEXTURE_EXT, TEXTURE_EXT_BW, TEXTURE_EXT_FILT
    }

    private final ProgramType mProgramType;

    public Texture2dProgram(ProgramType programType) {
        mProgramType = programType;
    }

    public ProgramType getProgramType() {
        return mProgramType;
    }

    /**
     * The 3x3 kernel a filter program applies, and the value added to each result; nothing is
     * drawn here, so it is not kept.
     */
    public void setKernel(float[] values, float colorAdjust) {
        if (values.length != 9) {
            throw new IllegalArgumentException("Kernel size is " + values.length + " vs. 9");
        }
    }

    /** The size of the incoming texture, which a filter kernel steps across; not kept either. */
    public void setTexSize(int width, int height) {
    }
}
