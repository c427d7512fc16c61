/*
 * Turns the input into a toned grayscale image by swapping in its own shader program after
 * GPUImageLookupFilter has set up. onInit lets the parent build its program, deletes that program
 * and compiles the two shaders declared here. It then refreshes every attribute and uniform
 * location the parent draws with, plus the intensity location. setIntensity writes to that
 * intensity location in the replacement program.
 */
package com.nortarix.android.gpuimage;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * 黑白的查表滤镜：先把颜色换成亮度（去色），再用查找表调色，出来的是黑白照片。
 * 父类的着色器换不掉，所以在 onInit 里用自己的程序替换，并重新取各个变量的位置
 */
public class DarkKnightGPUImageLookupFilter extends GPUImageLookupFilter {

    public static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            "\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "}";

    /**
     * Example: a pixel with luminance 0.5 gives blueColor 31.5, so tile 31 (row 3, column 7) and
     * tile 32 (row 4, column 0) are sampled at the same in-tile point and mixed half and half. The
     * mixed color is then turned back into gray.
     */
    public static final String DARK_KNIGHT_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2; // lookup texture, 512x512 in 8x8 tiles\n" +
            "\n" +
            "uniform lowp float intensity;\n" +
            "\n" +
            "const highp vec3 W = vec3(0.2125, 0.7154, 0.0721);\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    highp float luminance = dot(textureColor.rgb, W);\n" +
            "    highp vec4 grayColor = vec4(vec3(luminance), textureColor.w);\n" +
            "\n" +
            "    highp float blueColor = grayColor.b * 63.0;\n" +
            "\n" +
            "    highp vec2 quad1;\n" +
            "    quad1.y = floor(floor(blueColor) / 8.0);\n" +
            "    quad1.x = floor(blueColor) - (quad1.y * 8.0);\n" +
            "\n" +
            "    highp vec2 quad2;\n" +
            "    quad2.y = floor(ceil(blueColor) / 8.0);\n" +
            "    quad2.x = ceil(blueColor) - (quad2.y * 8.0);\n" +
            "\n" +
            "    highp vec2 texPos1;\n" +
            "    texPos1.x = (quad1.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * grayColor.r);\n" +
            "    texPos1.y = (quad1.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * grayColor.g);\n" +
            "\n" +
            "    highp vec2 texPos2;\n" +
            "    texPos2.x = (quad2.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * grayColor.r);\n" +
            "    texPos2.y = (quad2.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * grayColor.g);\n" +
            "\n" +
            "    lowp vec4 newColor1 = texture2D(inputImageTexture2, texPos1);\n" +
            "    lowp vec4 newColor2 = texture2D(inputImageTexture2, texPos2);\n" +
            "\n" +
            "    lowp vec4 newColor = mix(newColor1, newColor2, fract(blueColor));\n" +
            "    lowp float newLuminance = dot(newColor.rgb, W);\n" +
            "    gl_FragColor = mix(grayColor, vec4(vec3(newLuminance), textureColor.w), intensity);\n" +
            "}";

    private int mDarkKnightIntensityLocation;
    /**
     * Starts at full strength, where the output is the looked-up gray; 0 leaves the plain
     * desaturated image.
     */
    private float mDarkKnightIntensity = 1.0f;

    public DarkKnightGPUImageLookupFilter() {
        super();
    }

    @Override
    public void onInit() {
        super.onInit();
        // The parent program is deleted first so it is not leaked once mGLProgId points at the
        // replacement.
        GLES20.glDeleteProgram(mGLProgId);
        mGLProgId = OpenGlUtils.loadProgram(VERTEX_SHADER, DARK_KNIGHT_FRAGMENT_SHADER);
        // Every location must be read again from the new program, because the parent draws with
        // these fields and old values would refer to the deleted program.
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
        mFilterSecondTextureCoordinateAttribute = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate2");
        mFilterInputTextureUniform2 = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture2");
        // The second coordinate array must be enabled at the new location, or the lookup texture
        // coordinates would not reach the shader.
        GLES20.glEnableVertexAttribArray(mFilterSecondTextureCoordinateAttribute);
        mDarkKnightIntensityLocation = GLES20.glGetUniformLocation(mGLProgId, "intensity");
    }

    /**
     * 父类把强度写到它自己程序里的位置，这里写到替换后的程序
     */
    @Override
    public void setIntensity(float intensity) {
        mDarkKnightIntensity = intensity;
        setFloat(mDarkKnightIntensityLocation, mDarkKnightIntensity);
    }
}
