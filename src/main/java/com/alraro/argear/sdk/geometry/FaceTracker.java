/*
 * Tracks a single face on a 192×192 input and returns 1220 landmarks as (x, y, z) triples. The
 * constructor chooses between the CPU, GPU-delegate and GL-buffer modes. classifyTexture runs
 * preprocessing and the model, and in mode 3 also runs the output shader into a texture.
 * getOutputPoints reads the single face score, sets the flag that getResultCount reports, and
 * rescales the landmarks only when a face is found, so it must run after classifyTexture and
 * before getResultCount.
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

public class FaceTracker extends InferenceModel {

    /**
     * The model writes 3660 floats into the last dimension: 1220 landmarks times 3 coordinates.
     */
    private float[][][][] features;
    /**
     * Holds a single raw score; any value above zero counts as a found face.
     */
    private float[][][][] faceScore;

    public static final String TAG = "FaceTracker";

    private float[][] landmarks;
    /**
     * Is either 0 or 1, and is set only by getOutputPoints.
     */
    private int faceFound = 0;

    public FaceTracker(Context context, int option) throws IOException {
        mMean = 128.0f / 255.0f;
        mScale = 128.0f / 255.0f;
        mBatchSize = 1;
        mChannel = 4;
        mOutputWidth = 192;
        mInputWidth = 192;
        mOutputHeight = 192;
        mInputHeight = 192;
        mModelName = "ft.bin";

        if (mInterpreter != null) {
            release();
        }

        mModel = loadModel(context);
        mOption = option;

        if (mOption == 0) {
            mInterpreter = new Interpreter(mModel, mOptions);
            mInputBuffer = ByteBuffer.allocateDirect(mBatchSize * mInputWidth * mInputHeight * mChannel * mBytesPerValue);
            mInputBuffer.order(ByteOrder.nativeOrder());
        } else if (mOption == 1) {
            GpuDelegate delegate = mGpuDelegate = new GpuDelegate();
            mOptions.addDelegate(delegate);

            mInterpreter = new Interpreter(mModel, mOptions);
            mInputBuffer = ByteBuffer.allocateDirect(mBatchSize * mInputWidth * mInputHeight * mChannel * mBytesPerValue);
            mInputBuffer.order(ByteOrder.nativeOrder());
        } else if (mOption == 2 || mOption == 3) {
            mPreprocessProgram = compileComputeShader(mInputWidth, mInputHeight);
            if (mOption == 3) {
                mWriteProgram = compileOutputShader(mOutputWidth, mOutputHeight);
            }
            setupGlBuffers();

            // This interpreter is built without mOptions, and the delegate is attached after input
            // tensor 0 is bound to mBufferIn.
            mInterpreter = new Interpreter(mModel);
            Tensor inputTensor = mInterpreter.getInputTensor(0);
            GpuDelegate delegate = mGpuDelegate = new GpuDelegate();
            delegate.bindGlBufferToTensor(inputTensor, mBufferIn);

            mInterpreter.modifyGraphWithDelegate(delegate);
        }

        features = new float[1][1][1][3660];   //position
        faceScore = new float[1][1][1][1];  //score

        landmarks = new float[1][3660];

        Log.d(TAG, "Created a Tensorflow Lite Face Tracker.");
    }

    private void runModel() {
        Object[] inputArray;

        Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.put(0, features);
        outputMap.put(1, faceScore);

        switch (mOption) {
            case 0:
            case 1:
                inputArray = new Object[]{mInputBuffer};
                mInterpreter.runForMultipleInputsOutputs(inputArray, outputMap);
                break;
            case 2:
            case 3:
                // A null input makes the delegate read tensor 0 from mBufferIn.
                inputArray = new Object[]{null};
                mInterpreter.runForMultipleInputsOutputs(inputArray, outputMap);
                break;
            default:
                break;
        }
    }

    @Override
    public int classifyTexture(int texId) {
        if (mOption == 0 || mOption == 1) {
            Log.e(TAG, "mOption = 0 or 1 can not use classifyFrame(int texId) : " + texId);
            return 0;
        }

        runPreprocess(mBufferIn, texId);

        /* start model execution */
        runModel();

        // Only mode 3 returns the output texture; mode 2 returns 0.
        if (mOption == 3) {
            runPostprocess(mBufferIn);
            return mOutTex;
        }

        return 0;
    }

    @Override
    public int getResultCount() {
        return faceFound;
    }

    @Override
    public float[][] getOutputPoints() {
        float score = faceScore[0][0][0][0];

        if (score > 0.f) {
            faceFound = 1;
        } else {
            faceFound = 0;
        }

        if (faceFound > 0) {
            // x and y are divided by 192, so an x of 96 becomes 0.5; z is copied unscaled.
            for (int h = 0; h < 1220; h++) {
                landmarks[0][h * 3 + 0] = (features[0][0][0][h * 3 + 0] / mOutputWidth);
                landmarks[0][h * 3 + 1] = (features[0][0][0][h * 3 + 1] / mOutputHeight);
                landmarks[0][h * 3 + 2] = (features[0][0][0][h * 3 + 2]);
            }
        }

        // When no face is found, the landmarks still hold the last found face, so check
        // getResultCount() first.
        return landmarks;
    }

    @Override
    public void release() {
        mInterpreter.close();
        if (mGpuDelegate != null) {
            mGpuDelegate.close();
        }
        mInterpreter = null;
        mModel = null;

        // The chained assignment nulls both output arrays.
        faceScore = features = null;

        landmarks = null;
    }
}
