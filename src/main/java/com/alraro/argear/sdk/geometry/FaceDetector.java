/*
 * Detects faces on a 128×128 input and returns up to five faces, each as six normalized (x, y)
 * keypoints. The constructor builds the interpreter for the chosen mode, and classifyTexture fills
 * the GL input buffer and runs the model into two arrays covering 896 anchors. getOutputPoints
 * then scores each anchor with a sigmoid, builds boxes around the anchor positions from
 * SamplePoints, and passes them to NonMaxSuppression. It decodes keypoints for the anchors kept
 * and sets the count returned by getResultCount. No output shader is compiled here, and
 * classifyTexture returns 0 on every path.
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

public class FaceDetector extends InferenceModel {

    /**
     * For each anchor there are 16 values: the first four are box corner offsets (x0, y0, x1, y1),
     * and the rest are six keypoint (x, y) offsets, all added to the anchor position in input
     * pixels.
     */
    private float[][][] features;
    /**
     * Holds one raw score per anchor; getOutputPoints maps it through a sigmoid before
     * thresholding.
     */
    private float[][][] scores;

    public static final String TAG = "FaceDetector";

    /**
     * Has one row of 12 floats per anchor, but each frame only the first finalIdxs.size() rows are
     * written.
     */
    private float[][] keypoints;
    private int resultCount = 0;
    private NonMaxSuppression nms = new NonMaxSuppression();

    public FaceDetector(Context context, int option) throws IOException {
        mMean = 128.0f / 255.0f;
        mScale = 128.0f / 255.0f;
        mBatchSize = 1;
        mChannel = 4;
        mOutputWidth = 128;
        mInputWidth = 128;
        mOutputHeight = 128;
        mInputHeight = 128;
        mModelName = "fd.bin";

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
            setupGlBuffers();

            // Only this mode allows fp16 arithmetic inside the interpreter; the bound buffer is
            // still sized at 4 bytes per value and filled with floats by the shader.
            mOptions.setAllowFp16PrecisionForFp32(true);
            mInterpreter = new Interpreter(mModel, mOptions);
            Tensor inputTensor = mInterpreter.getInputTensor(0);
            GpuDelegate delegate = mGpuDelegate = new GpuDelegate();
            delegate.bindGlBufferToTensor(inputTensor, mBufferIn);

            mInterpreter.modifyGraphWithDelegate(delegate);
        }

        features = new float[1][896][16];   //position
        scores = new float[1][896][1];      //score

        keypoints = new float[896][12];
    }

    private void runModel() {
        Object[] inputArray;

        Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.put(0, features);
        outputMap.put(1, scores);

        switch (mOption) {
            case 0:
            case 1:
                inputArray = new Object[]{mInputBuffer};
                mInterpreter.runForMultipleInputsOutputs(inputArray, outputMap);
                break;
            case 2:
            case 3:
                // A null input makes the delegate read tensor 0 from the bound mBufferIn.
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
            Log.e(TAG, "mOption = 0 or 1 can not use classifyFrame(int texId)");
            return 0;
        }

        // Samples the texture, normalizes it and writes it into mBufferIn, which the delegate
        // reads as input tensor 0.
        runPreprocess(mBufferIn, texId);

        /* start model execution */
        runModel();

        return 0;
    }

    @Override
    public int getResultCount() {
        return resultCount;
    }

    @Override
    public float[][] getOutputPoints() {
        // This threshold is passed to nonMaxSuppression together with a limit of 5.
        float thres = 0.3f;

        Map<Integer, Float> selectedIdxsScores = new HashMap<>();
        Map<Integer, BoundingBox> candidateIdxBoundingBoxMap = new HashMap<>();

        for (int i = 0; i < features[0].length; i++) {
            // The sigmoid exceeds 0.75 only when the raw score exceeds ln 3 ≈ 1.0986; for example,
            // a raw score of 1.1 gives about 0.7502 and is kept.
            float score = (float) (1 / (1 + Math.exp(-scores[0][i][0])));
            if (score > 0.75f) {
                selectedIdxsScores.put(i, score);
                // The anchor position is scaled to pixels. For example, an anchor at (0.5, 0.5)
                // becomes (64, 64), and offsets (-10, -12, 10, 12) then give a box at (54, 52) of
                // size 20 × 24.
                float ax = SamplePoints.points[i][0] * mInputWidth;
                float ay = SamplePoints.points[i][1] * mInputHeight;
                float x0 = ax + features[0][i][0];
                float y0 = ay + features[0][i][1];
                float x1 = ax + features[0][i][2];
                float y1 = ay + features[0][i][3];
                BoundingBox b = new BoundingBox(x0, y0, x1 - x0, y1 - y0);
                candidateIdxBoundingBoxMap.put(i, b);
            }
        }

        // Both maps are keyed by anchor index, so the indices returned by suppression can be
        // looked up again in features below.
        Map<Integer, Float> sortedSelectedIdxsScores = nms.sortByScore(selectedIdxsScores);
        ArrayList<Integer> finalIdxs = nms.nonMaxSuppression(sortedSelectedIdxsScores, candidateIdxBoundingBoxMap, thres, 5);

        for (int h = 0; h < finalIdxs.size(); h++) {
            int idx = finalIdxs.get(h);
            float ax = SamplePoints.points[idx][0] * mInputWidth;
            float ay = SamplePoints.points[idx][1] * mInputHeight;
            for (int hh = 0; hh < 6; hh++) {
                // A keypoint's offset is added to the anchor and divided by the input size; for
                // example, an anchor x of 64 with an offset of 6 gives 70 / 128 ≈ 0.547.
                keypoints[h][hh * 2 + 0] = ((ax + features[0][idx][4 + hh * 2 + 0]) / mInputWidth);
                keypoints[h][hh * 2 + 1] = ((ay + features[0][idx][4 + hh * 2 + 1]) / mInputHeight);
            }
        }

        // Rows at or past this count keep earlier frames' values.
        resultCount = finalIdxs.size();

        return keypoints;
    }

    @Override
    public void release() {
        // The interpreter is closed before its delegate; features, scores and keypoints stay
        // allocated.
        mInterpreter.close();
        if (mGpuDelegate != null) {
            mGpuDelegate.close();
        }
        mInterpreter = null;
        mModel = null;
    }
}
