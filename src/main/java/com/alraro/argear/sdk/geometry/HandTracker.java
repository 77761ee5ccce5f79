/*
 * Runs a TensorFlow Lite hand landmark model on a 256x256 input and exposes 21 landmark points
 * plus a hand-present flag. The constructor chooses the CPU-buffer or GL-buffer input path by
 * option and sizes a 42-value landmark array and a single confidence value. classifyTexture
 * preprocesses a GL texture and runs the interpreter, filling landmarkInput and confidence.
 * getResultCount and getOutputPoints only read those fields, so their results reflect the last
 * run.
 */
package com.alraro.argear.sdk.geometry;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;
import org.tensorflow.lite.gpu.GpuDelegate;

public class HandTracker extends InferenceModel {
    public static final String TAG = "HandTracker";
    /**
     * This flag is set by getResultCount from the latest confidence, not by the inference step.
     */
    private int handPresent = 0;
    /**
     * Raw landmark output: 21 x,y pairs interleaved as x0, y0, x1, y1, which getOutputPoints
     * divides by 256.
     */
    private float[][] landmarkInput;
    private float[][] confidence;
    private float[][] normalizedLandmarks;

    public HandTracker(Context context, int option) throws IOException {
        mMean = 128.0f / 255.0f;
        mScale = 128.0f / 255.0f;
        mBatchSize = 1;
        mChannel = 4;

        mInputWidth = 256;
        mInputHeight = 256;
        mOutputWidth = mInputWidth;
        mOutputHeight = mInputHeight;

        mModelName = "ht.bin";

        if (mInterpreter != null) {
            release();
        }

        mModel = loadModel(context);

        mOption = option;
        // Option 0 and 1 feed a CPU ByteBuffer, while options 2 and 3 bind a GL buffer to the
        // input tensor before the delegate is applied to the graph.
        if (mOption == 0) {
            mInterpreter = new Interpreter(mModel, mOptions);
            mInputBuffer =
                    ByteBuffer.allocateDirect(mBatchSize * mInputWidth * mInputHeight * mChannel * mBytesPerValue);
            mInputBuffer.order(ByteOrder.nativeOrder());
        } else if (mOption == 1) {
            GpuDelegate gpuDelegate = mGpuDelegate = new GpuDelegate();
            mOptions.addDelegate(gpuDelegate);
            mInterpreter = new Interpreter(mModel, mOptions);
            mInputBuffer = ByteBuffer.allocateDirect(mBatchSize * mInputWidth * mInputHeight * mChannel * mBytesPerValue);
            mInputBuffer.order(ByteOrder.nativeOrder());
        } else if (mOption == 2 || mOption == 3) {
            mPreprocessProgram = compileComputeShader(mInputWidth, mInputHeight);
            if (mOption == 3) {
                mWriteProgram = compileOutputShader(mOutputWidth, mOutputHeight);
            }
            setupGlBuffers();
            mInterpreter = new Interpreter(mModel);
            Tensor inputTensor = mInterpreter.getInputTensor(0);
            GpuDelegate gpuDelegate = mGpuDelegate = new GpuDelegate();
            gpuDelegate.bindGlBufferToTensor(inputTensor, mBufferIn);
            mInterpreter.modifyGraphWithDelegate(gpuDelegate);
        }

        // 42 values hold 21 landmarks times 2 coordinates; confidence holds a single value.
        landmarkInput = new float[1][42];
        confidence = new float[1][1];
        normalizedLandmarks = new float[1][42];

        Log.d(TAG, "Created a Tensorflow Lite Hand Tracker.");
    }

    private void runInterpreter() {
        Map<Integer, Object> outputMap = new HashMap<>();
        // Output 0 writes the landmarks and output 1 the confidence, both in place.
        outputMap.put(0, landmarkInput);
        outputMap.put(1, confidence);

        switch (mOption) {
            case 0:
            case 1:
                mInterpreter.runForMultipleInputsOutputs(new Object[]{mInputBuffer} , outputMap);
                break;
            case 2:
            case 3:
                // The input is null because the GL paths read from the buffer bound to the input
                // tensor.
                mInterpreter.runForMultipleInputsOutputs(new Object[]{null} , outputMap);
                break;
        }
    }

    /**
     * Options 0 and 1 reject textures and return 0. Option 3 runs the inherited postprocess and
     * returns mOutTex, and option 2 returns 0.
     */
    @Override
    public int classifyTexture(int texId) {
        switch (mOption) {
            case 0:
            case 1:
                Log.e(TAG, "mOption = 0 or 1 can not use classifyFrame(int texId) : " + texId);
                return 0;
            default:
                runPreprocess(mBufferIn, texId);
                runInterpreter();
                if (mOption == 3) {
                    runPostprocess(mBufferIn);
                    return mOutTex;
                }
                return 0;
        }
    }

    @Override
    public int getResultCount() {
        // A confidence above 0.1 counts as one hand, and 0.1 or lower counts as none; the flag is
        // recomputed on each call.
        if (confidence[0][0] > 0.1f) {
            handPresent = 1;
        } else {
            handPresent = 0;
        }

        return this.handPresent;
    }

    @Override
    public float[][] getOutputPoints() {
        // Coordinates are divided by the 256 output size, so a landmark at x 64 becomes 0.25; the
        // same array is overwritten on each call.
        for (int i = 0; i < 21; i++) {
            normalizedLandmarks[0][i*2]   = landmarkInput[0][i*2] / mOutputWidth;
            normalizedLandmarks[0][i*2+1] = landmarkInput[0][i*2+1] / mOutputHeight;
        }
        return normalizedLandmarks;
    }

    @Override
    public void release() {
        // Closes the interpreter, then the GPU delegate if one was made, and drops the model and
        // the arrays.
        mInterpreter.close();
        if (mGpuDelegate != null) {
            mGpuDelegate.close();
        }
        mInterpreter = null;
        mModel = null;

        normalizedLandmarks = confidence = landmarkInput = null;
    }
}
