// Stand-in for the camera filter switch that goes with grafika's renderer: on the GL thread it puts
// the program for the filter chosen in CameraController (FILTER_*) into the renderer's
// FullFrameRect, with the filter's 3x3 kernel. Over the stand-in gles classes it draws nothing.
package com.android.grafika;

import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;

public class FilterProcessor {

    /** Told on the GL thread once a new filter program is in place. */
    public interface Listener {
        void onFilterChanged();
    }

    private final Listener mListener;
    private FullFrameRect mFullScreen;
    private int mCurrentFilter = -1;
    private int mNewFilter;

    public FilterProcessor(Listener listener) {
        mListener = listener;
    }

    /** Takes effect on the next frame (processFrame). */
    public void changeFilterMode(int filter) {
        mNewFilter = filter;
    }

    public int getNewFilter() {
        return mNewFilter;
    }

    /** A new FullFrameRect starts with the plain program, so the filter is put in again. */
    public void setFullScreen(FullFrameRect fullScreen) {
        mFullScreen = fullScreen;
        mCurrentFilter = -1;
    }

    public void processFrame() {
        if (mFullScreen == null || mCurrentFilter == mNewFilter) {
            return;
        }
        Texture2dProgram.ProgramType programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FILT;
        float[] kernel = null;
        float colorAdjust = 0f;
        switch (mNewFilter) {
            case CameraController.FILTER_NONE:
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT;
                break;
            case CameraController.FILTER_BLACK_WHITE:
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_BW;
                break;
            case CameraController.FILTER_BLUR:
                kernel = new float[] {1f / 16, 2f / 16, 1f / 16, 2f / 16, 4f / 16, 2f / 16, 1f / 16, 2f / 16, 1f / 16};
                break;
            case CameraController.FILTER_SHARPEN:
                kernel = new float[] {0f, -1f, 0f, -1f, 5f, -1f, 0f, -1f, 0f};
                break;
            case CameraController.FILTER_EDGE_DETECT:
                kernel = new float[] {-1f, -1f, -1f, -1f, 8f, -1f, -1f, -1f, -1f};
                break;
            case CameraController.FILTER_EMBOSS:
                kernel = new float[] {2f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, -1f};
                colorAdjust = 0.5f;
                break;
            default:
                throw new RuntimeException("Unknown filter mode " + mNewFilter);
        }
        if (mFullScreen.getProgram().getProgramType() != programType) {
            mFullScreen.changeProgram(new Texture2dProgram(programType));
        }
        if (kernel != null) {
            mFullScreen.getProgram().setKernel(kernel, colorAdjust);
        }
        mCurrentFilter = mNewFilter;
        mListener.onFilterChanged();
    }
}
