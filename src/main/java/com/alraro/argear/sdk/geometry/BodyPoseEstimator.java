/*
 * Runs a body pose model on a 337×337 input and turns its outputs into up to five poses, each with
 * 17 normalized (x, y) keypoints. The constructor sets sizes and normalization first, because the
 * base class bakes them into the compute shaders and buffer sizes, and then builds the interpreter
 * for the chosen mode. Each frame, classifyTexture fills the GL input buffer and runModel writes
 * the four output arrays in place. getOutputPoints then decodes those same arrays with
 * KeypointDecoder and sets the count that getResultCount reports, so it must run after
 * classifyTexture and before getResultCount.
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

public class BodyPoseEstimator extends InferenceModel {
    /**
     * These output arrays are reused every frame: runModel puts these same references in the
     * output map, the interpreter writes into them in place, and getOutputPoints reads them from
     * there.
     */
    private float[][][][] heatmaps;
    private float[][][][] offsets;
    private float[][][][] partAffinityFields;
    private float[][][][] embeddings;

    public static final String TAG = "BodyPoseEstimator";

    private float[][] keypoints;
    private KeypointDecoder poseDecoder;
    private int resultCount = 0;

    public BodyPoseEstimator(Context context, int option) throws IOException {
        // The preprocess shader computes (value - mMean) / mScale, so a texel channel of 0 maps to
        // -1 and a channel of 1 maps to about 0.992.
        mMean = 128.0f / 255.0f;
        mScale = 128.0f / 255.0f;
        mBatchSize = 1;
        mChannel = 4;
        mOutputWidth = 337;
        mInputWidth = 337;
        mOutputHeight = 337;
        mInputHeight = 337;
        mModelName = "bp.bin";

        if (mInterpreter != null) {
            release();
        }

        mModel = loadModel(context);
        mOption = option;

        // Option 0 runs on the CPU and option 1 on the GPU delegate, both fed from a direct
        // ByteBuffer; options 2 and 3 feed the model from a GL buffer and need a current EGL
        // context on this thread.
        if (mOption == 0) {
            mInterpreter = new Interpreter(mModel, mOptions);
            // For this model the buffer is 1 × 337 × 337 × 4 channels × 4 bytes = 1,817,104 bytes,
            // in native byte order.
            mInputBuffer = ByteBuffer.allocateDirect(mBatchSize * mInputWidth * mInputHeight * mChannel * mBytesPerValue);
            mInputBuffer.order(ByteOrder.nativeOrder());
        } else if (mOption == 1) {
            GpuDelegate delegate = mGpuDelegate = new GpuDelegate();
            mOptions.addDelegate(delegate);

            mInterpreter = new Interpreter(mModel, mOptions);
            mInputBuffer = ByteBuffer.allocateDirect(mBatchSize * mInputWidth * mInputHeight * mChannel * mBytesPerValue);
            mInputBuffer.order(ByteOrder.nativeOrder());
        } else if (mOption == 2 || mOption == 3) {
            // The shader source takes the sizes and normalization as literals, so mMean, mScale,
            // mChannel and the dimensions above must already be set.
            mPreprocessProgram = compileComputeShader(mInputWidth, mInputHeight);
            if (mOption == 3) {
                mWriteProgram = compileOutputShader(mOutputWidth, mOutputHeight);
            }
            setupGlBuffers();

            // Unlike modes 0 and 1, this interpreter is built without mOptions, and the delegate
            // is attached only after input tensor 0 is bound to mBufferIn.
            mInterpreter = new Interpreter(mModel);
            Tensor inputTensor = mInterpreter.getInputTensor(0);
            GpuDelegate delegate = mGpuDelegate = new GpuDelegate();
            delegate.bindGlBufferToTensor(inputTensor, mBufferIn);

            mInterpreter.modifyGraphWithDelegate(delegate);
        }

        heatmaps = new float[1][22][22][17];   //heatmaps
        offsets = new float[1][22][22][34];
        partAffinityFields = new float[1][22][22][32];
        embeddings = new float[1][22][22][32];

        // Holds up to five poses as rows of 34 floats: 17 keypoints stored as consecutive x, y
        // pairs.
        keypoints = new float[5][34];

        poseDecoder = new KeypointDecoder();
    }

    private void runModel() {
        Object[] inputArray;

        // The map keys are the model's output tensor indices 0 to 3, each paired with the array
        // shaped to receive that output.
        Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.put(0, heatmaps);
        outputMap.put(1, offsets);
        outputMap.put(2, partAffinityFields);
        outputMap.put(3, embeddings);

        switch (mOption) {
            case 0:
            case 1:
                inputArray = new Object[]{mInputBuffer};
                mInterpreter.runForMultipleInputsOutputs(inputArray, outputMap);
                break;
            case 2:
            case 3:
                // The input is null because, in these modes, the delegate reads tensor 0 from
                // mBufferIn, which runPreprocess has just filled.
                inputArray = new Object[]{null};
                mInterpreter.runForMultipleInputsOutputs(inputArray, outputMap);
                break;
            default:
                break;
        }
    }

    @Override
    public int classifyTexture(int texId) {
        // These modes have no GL input buffer, so the texture path is refused with a log message
        // and a return of 0.
        if (mOption == 0 || mOption == 1) {
            Log.e(TAG, "mOption = 0 or 1 can not use classifyFrame(int texId) : " + texId);
            return 0;
        }

        runPreprocess(mBufferIn, texId);

        runModel();

        // In mode 3 the model buffer is drawn into mOutTex and that texture id is returned; mode 2
        // returns 0.
        if (mOption == 3) {
            runPostprocess(mBufferIn);
            return mOutTex;
        }

        return 0;
    }

    @Override
    public int getResultCount() {
        return resultCount;
    }

    @Override
    public float[][] getOutputPoints() {
        Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.put(0, heatmaps);
        outputMap.put(1, offsets);
        outputMap.put(2, partAffinityFields);
        outputMap.put(3, embeddings);

        // decode receives the raw output arrays along with the input and output sizes; the
        // coordinates it returns are divided below by the output size.
        float[][] decodedPoses = poseDecoder.decode(outputMap, mInputWidth, mOutputWidth, mInputHeight, mOutputHeight);

        if (decodedPoses != null) {
            // The count is capped at five, the row count of keypoints. For example, a pose x of
            // 168.5 is stored as 168.5 / 337 = 0.5.
            resultCount = Math.min(decodedPoses.length, 5);
            for (int h = 0; h < resultCount; h++) {
                for (int w = 0; w < 17; w++) {
                    keypoints[h][w * 2 + 0] = (decodedPoses[h][w * 2 + 0] / mOutputWidth);
                    keypoints[h][w * 2 + 1] = (decodedPoses[h][w * 2 + 1] / mOutputHeight);
                }
            }
        } else resultCount = 0;

        // Rows at or past resultCount keep values from earlier frames, so callers read only
        // getResultCount() rows.
        return keypoints;
    }

    @Override
    public void release() {
        // The interpreter is closed before the delegate it uses; after this, every output array is
        // null, so the object cannot run again.
        mInterpreter.close();
        if (mGpuDelegate != null) {
            mGpuDelegate.close();
        }
        mInterpreter = null;
        mModel = null;

        heatmaps = null;
        offsets = null;
        partAffinityFields = null;
        embeddings = null;

        poseDecoder = null;

        keypoints = null;
    }
}
