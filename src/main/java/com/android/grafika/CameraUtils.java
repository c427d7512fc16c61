/*
 * Helpers that pick camera preview parameters before they are applied. choosePreviewSize prefers
 * the supported size whose short/long ratio is closest to the request, breaking ties by how close
 * its short side is to the requested one. chooseFixedPreviewFps prefers a fixed frame-rate range
 * near the requested rate; when none exists it may force the rate if the server configuration
 * allows, and otherwise estimates one from the current range.
 */
package com.android.grafika;

import android.hardware.Camera;
import android.util.Log;

import com.nortarix.android.bean.ServerConfigDto;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.ServerConfigUtils;

import java.util.List;

public class CameraUtils {

    private static final String TAG = CameraUtils.class.getSimpleName();

    /**
     * 选取预览大小
     *
     * @param parms 设置里面的各项参数
     * @param minA  短边
     * @param bestRatio  短边 / 长边
     */
    public static void choosePreviewSize(Camera.Parameters parms, int minA, float bestRatio) {
        // Used only as the fallback when the loop below selects nothing.
        Camera.Size ppsfv = parms.getPreferredPreviewSizeForVideo();
        if (ppsfv != null) {
            Log.d(TAG, "Camera preferred preview size for video is " +
                    ppsfv.width + "x" + ppsfv.height);
        }

        // The initial values are maximal, so the first supported size is always accepted and later
        // ones replace it only when at least as good.
        int minDistanceMin = Integer.MAX_VALUE;
        float minDistanceRatio = Float.MAX_VALUE;
        Camera.Size minDistanceSize = null;

        for (Camera.Size size : parms.getSupportedPreviewSizes()) {
            LogUtils.i(TAG, "支持的size: " + size.width + "x" + size.height);

            // For 1280x720 with minA 720 and bestRatio 0.5625: distanceMin = 0 and distanceRatio =
            // |0.5625 - 0.5625| = 0.
            int distanceMin = Math.abs(Math.min(size.width, size.height) - minA);
            float distanceRatio = Math.abs(1.0f * Math.min(size.width, size.height) / Math.max(size.width, size.height) - bestRatio);

            // Ratio closeness decides first; with an equal ratio, a short side at least as close
            // wins, so an equally good size later in the list replaces an earlier one. Example
            // with 720 and 0.5625: 1920x1080 (ratio distance 0, side distance 360) loses to
            // 1280x720 (0, 0), and 640x480 (ratio distance 0.1875) is never chosen over either.
            if (minDistanceRatio >= distanceRatio) {
                if (minDistanceRatio > distanceRatio || minDistanceMin >= distanceMin) {
                    minDistanceRatio = distanceRatio;
                    minDistanceMin = distanceMin;
                    if (minDistanceSize != null && minDistanceMin < distanceMin) {
                        continue;
                    }
                    minDistanceMin = distanceMin;
                    minDistanceSize = size;
                }
            }
        }

        // Reached only when the supported list gives no size.
        if (minDistanceSize == null)
            minDistanceSize = ppsfv;

        // With no size at all, the preview size is left as it was and only an error is logged.
        if (minDistanceSize == null) {
            Log.e(TAG, "Unable to set preview size to " + minA);
        } else {
            parms.setPreviewSize(minDistanceSize.width, minDistanceSize.height);
        }
    }

    /**
     * Attempts to find a fixed preview frame rate that matches the desired frame rate.
     *
     * @return The expected frame rate, in thousands of frames per second.
     */
    public static int chooseFixedPreviewFps(Camera.Parameters parms, int desiredThousandFps) {
        // Rates are in thousandths of a frame per second, so 30 fps is 30000.
        List<int[]> supported = parms.getSupportedPreviewFpsRange();

        int[] selectedEntry = null;
        for (int[] entry : supported) {
            LogUtils.i(TAG, "支持的fps: " + ((float) entry[0] / 1000f) + "-" + ((float) entry[1] / 1000f));
            // Only fixed ranges, where min equals max, qualify; among them the one closest to the
            // request wins, and ties keep the earlier entry. For 30000, ranges [15000,15000],
            // [30000,30000] and [7000,30000] give [30000,30000].
            if ((entry[0] == entry[1])
                    && (selectedEntry == null
                    || Math.abs(desiredThousandFps - selectedEntry[0]) > Math.abs(desiredThousandFps - entry[0]))) {
                selectedEntry = entry;
            }
        }

        boolean forceFps = false;
        if (selectedEntry != null) {
            parms.setPreviewFpsRange(selectedEntry[0], selectedEntry[1]);
            desiredThousandFps = selectedEntry[0];
        } else {
            // Without a fixed range, the desired rate is forced only when the server config's
            // video_support_force_fps flag is true.
            ServerConfigDto.AndroidConfigDto android = ServerConfigUtils.getCurrentConfig().android_2;
            if (android != null && android.video_support_force_fps) {
                try {
                    parms.setPreviewFpsRange(desiredThousandFps, desiredThousandFps);
                    forceFps = true;
                } catch (Exception e) {
                    LogUtils.e(TAG, "强行设置fps失败", e);
                }
            }

            // Falls back to estimating the current rate without changing the range.
            if (!forceFps) {
                int[] fpsRange = new int[2];
                parms.getPreviewFpsRange(fpsRange);
                int guess;
                // A fixed range gives its own rate; a variable one gives half its maximum, so
                // [15000,30000] gives 15000.
                if (fpsRange[0] == fpsRange[1]) {
                    guess = fpsRange[0];
                } else {
                    guess = fpsRange[1] / 2;
                }

                Log.d(TAG, "Couldn't find match for " + desiredThousandFps + ", using " + guess);
                desiredThousandFps = guess;
            }
        }
        // Returns the rate that was set, forced or estimated, in thousandths of a frame per
        // second.
        return desiredThousandFps;
    }
}
