/*
 * Runs a TensorFlow Lite palm detection model on a 256x256 input and turns its 2944 per-anchor
 * outputs into at most two keypoint sets. The constructor picks one of four input paths by option,
 * loads the model through the inherited loadModel, and sizes the output arrays. classifyTexture
 * preprocesses a GL texture into the bound input buffer and runs the interpreter, filling
 * boxRegressors and scores. getOutputPoints must come after that run: it thresholds the scores,
 * builds anchor-relative boxes, ranks and suppresses them with NonMaxSuppression, writes scaled
 * keypoints, and updates the count that getResultCount reports.
 */
package com.alraro.argear.sdk.geometry;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;
import org.tensorflow.lite.gpu.GpuDelegate;

public class HandPalmDetector extends InferenceModel {
    public static final String TAG = "HandPalmDetector";
    /**
     * Number of detections kept by the last getOutputPoints call; it stays 0 until that method
     * runs.
     */
    private int detectedCount = 0;
    /**
     * Per-anchor regression output: indices 0 to 3 are box offsets from the anchor centre in input
     * pixels, and indices 4 to 17 hold seven x,y keypoint offsets.
     */
    private float[][][] boxRegressors;
    /**
     * Per-anchor raw score logits, which getOutputPoints turns into probabilities.
     */
    private float[][][] scores;
    /**
     * Reused result array; each call rewrites only the first detectedCount rows, so later rows
     * keep what an earlier call wrote.
     */
    private float[][] keypoints;
    private NonMaxSuppression nms = new NonMaxSuppression();

    public HandPalmDetector(Context context, int option) throws IOException {
        // Mean and scale are both 128/255, about 0.502, for the inherited preprocessing to use.
        mMean = 128.0f / 255.0f;
        mScale = 128.0f / 255.0f;
        mBatchSize = 1;
        // Four channels per pixel, so the CPU buffer holds 1*256*256*4 values of mBytesPerValue
        // bytes each.
        mChannel = 4;

        mInputWidth = 256;
        mInputHeight = 256;
        mOutputWidth = mInputWidth;
        mOutputHeight = mInputHeight;

        mModelName = "pd.bin";

        if (mInterpreter != null) {
            release();
        }

        mModel = loadModel(context);

        mOption = option;
        // Option 0 and 1 feed a CPU ByteBuffer; options 2 and 3 bind a GL buffer to the input
        // tensor, so no ByteBuffer is allocated there. Option 3 also draws the input to mOutTex.
        if (mOption == 0) {
            mInterpreter = new Interpreter(mModel, mOptions);
            mInputBuffer =
                    ByteBuffer.allocateDirect(mBatchSize * mInputWidth * mInputHeight * mChannel * mBytesPerValue);
            mInputBuffer.order(ByteOrder.nativeOrder());
        } else if (mOption == 1) {
            // Option 1 fills the same CPU buffer, but the GPU delegate is added to the shared
            // interpreter options before the interpreter is built.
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
            // On the GL paths the interpreter is built without mOptions, and the input tensor is
            // bound to mBufferIn before modifyGraphWithDelegate applies the delegate.
            mInterpreter = new Interpreter(mModel);
            Tensor inputTensor = mInterpreter.getInputTensor(0);
            GpuDelegate gpuDelegate = mGpuDelegate = new GpuDelegate();
            gpuDelegate.bindGlBufferToTensor(inputTensor, mBufferIn);
            mInterpreter.modifyGraphWithDelegate(gpuDelegate);
        }

        // The 2944 rows match the anchor table indexed in getOutputPoints; 18 columns are 4 box
        // values plus 7 keypoints times 2.
        boxRegressors = new float[1][2944][18];
        scores = new float[1][2944][1];
        keypoints = new float[2944][14];

        Log.d(TAG, "Created a Tensorflow Lite Hand Palm Detector.");
    }

    private void runInterpreter() {
        // Output index 0 fills boxRegressors and index 1 fills scores, both in place.
        Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.put(0, boxRegressors);
        outputMap.put(1, scores);

        switch (mOption) {
            case 0:
            case 1:
                mInterpreter.runForMultipleInputsOutputs(new Object[]{mInputBuffer} , outputMap);
                break;
            case 2:
            case 3:
                // The input is null because the data already sits in the GL buffer bound to the
                // input tensor.
                mInterpreter.runForMultipleInputsOutputs(new Object[]{null} , outputMap);
                break;
        }
    }

    /**
     * Only options 2 and 3 accept a texture; options 0 and 1 log and return 0. Option 3 returns
     * mOutTex after postprocessing, option 2 returns 0, and detections are read afterwards through
     * getOutputPoints.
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
        return detectedCount;
    }

    @Override
    public float[][] getOutputPoints() {
        float cx, cy, left, top, right, bottom;
        BoundingBox bbox;
        int num_keypts = 7;
        float raw_score;
        // A detection needs a probability above 0.7, and a box whose IoU with an already kept box
        // is above 0.3 is dropped.
        float minScore = 0.7f;
        float minSuppressionThreshold = 0.3f;

        Map<Integer, Float> detectedScores = new HashMap<>();
        Map<Integer, BoundingBox> detectedBoxes = new HashMap<>();

        for (int i = 0; i < 2944; i++) {
            // Sigmoid of the raw score logit.
            raw_score = (float)(1.0 / (Math.exp(-scores[0][i][0]) + 1.0));

            // For example, a logit of 1.0 gives about 0.731 and passes, while 0.8 gives about
            // 0.690 and is skipped.
            if (raw_score > minScore) {
                detectedScores.put(i, raw_score);
                // Anchor coordinates are multiplied by 256 to reach pixels; an anchor x of 0.5
                // becomes 128, and a left offset of -20 then gives left 108.
                cx = Anchors.anchors[i][0] * mInputWidth;
                cy = Anchors.anchors[i][1] * mInputHeight;

                left = cx + boxRegressors[0][i][0];
                top = cy + boxRegressors[0][i][1];
                right = cx + boxRegressors[0][i][2];
                bottom = cy + boxRegressors[0][i][3];

                // The box is built from its left and top edges plus a width and height derived
                // from the right and bottom offsets.
                bbox = new BoundingBox(left, top, right - left, bottom - top);

                detectedBoxes.put(i, bbox);
            }
        }

        // Ranking by score first matters, because nonMaxSuppression keeps boxes greedily in map
        // order and stops after two.
        Map<Integer, Float> sdetected = nms.sortByScore(detectedScores);
        ArrayList<Integer> nms_idx = nms.nonMaxSuppression(sdetected, detectedBoxes, minSuppressionThreshold, 2);

        for (int i = 0; i < nms_idx.size(); i++) {
            int original_idx = nms_idx.get(i);
            // Keypoints use the same anchor centre and are divided back by 256; a centre of 128
            // plus an offset of 64 gives 0.75.
            float anchor_x = Anchors.anchors[original_idx][0] * mInputWidth;
            float anchor_y = Anchors.anchors[original_idx][1] * mInputHeight;

            for (int j = 0; j < num_keypts ; j++) {
                // Row i holds the i-th kept detection, with x,y pairs for keypoints 0 to 6 in
                // columns 0 to 13.
                keypoints[i][j * 2] = (anchor_x + boxRegressors[0][original_idx][j*2 + 4]) / mInputWidth;
                keypoints[i][j * 2 + 1] = (anchor_y + boxRegressors[0][original_idx][j*2 + 5]) / mInputHeight;
            }
        }
        detectedCount = nms_idx.size();
        return keypoints;
    }

    @Override
    public void release() {
        // Closes the interpreter, then the GPU delegate if one was made, and drops the references
        // to the model and output arrays.
        mInterpreter.close();
        if (mGpuDelegate != null) {
            mGpuDelegate.close();
        }
        mInterpreter = null;
        mModel = null;

        boxRegressors = scores = null;
        keypoints = null;
    }
}
