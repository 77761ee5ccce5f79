/*
 * Runs a TensorFlow Lite segmentation model on a 256x256 four-channel input and produces a
 * single-channel mask. The constructor sets up one of four paths by option. Options 0 and 1 use a
 * CPU input buffer. Option 2 preprocesses a GL texture into a bound input buffer and reads the
 * mask back into a float array. Option 3 binds both input and output GL buffers, so the mask stays
 * on the GPU and is postprocessed from mBufferOut. classifyTexture drives the texture paths, while
 * the point-based methods return 0 and null.
 */
package com.alraro.argear.sdk.geometry;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;
import org.tensorflow.lite.gpu.GpuDelegate;

public class ImageSegmenter extends InferenceModel {
    public static final String TAG = "ImageSegmenter";
    /**
     * Float mask from the interpreter, one value per pixel; option 3 never sets it, because its
     * output goes to mBufferOut.
     */
    protected float[][][][] maskOutput;
    /**
     * Row-major 8-bit copy of the mask, filled only on the option 2 path.
     */
    private byte[] maskBytes;
    private Bitmap maskBitmap;

    public ImageSegmenter(Context context, int option) throws IOException {
        // Mean 0 and scale 1 are used here, where the hand models use 128/255 for both.
        mMean = 0.0f;
        mScale = 1.0f;
        mBatchSize = 1;
        mChannel = 4;
        // A single output channel gives the mask one value per pixel.
        mOutChannel = 1;

        mInputWidth = 256;
        mInputHeight = 256;
        mOutputWidth = mInputWidth;
        mOutputHeight = mInputHeight;

        mModelName = "ps.bin";

        if (mInterpreter != null) {
            release();
        }

        mModel = loadModel(context);

        mOption = option;
        if (mOption == 0) {
            mInterpreter = new Interpreter(mModel, mOptions);
            mInputBuffer = ByteBuffer.allocateDirect(mBatchSize * mInputWidth * mInputHeight * mChannel * mBytesPerValue);
            mInputBuffer.order(ByteOrder.nativeOrder());
            // The output shape is batch 1, 256 by 256, one channel, and options 0 to 2 read it
            // back into Java.
            maskOutput = new float[1][mOutputWidth][mOutputHeight][1];
            maskBitmap = Bitmap.createBitmap(mOutputWidth, mOutputHeight, Bitmap.Config.ARGB_8888);
            maskBytes = new byte[mOutputWidth*mOutputHeight];
        } else if (mOption == 1) {
            GpuDelegate gpuDelegate = mGpuDelegate = new GpuDelegate();
            mOptions.addDelegate(gpuDelegate);
            mInterpreter = new Interpreter(mModel, mOptions);
            mInputBuffer = ByteBuffer.allocateDirect(mBatchSize * mInputWidth * mInputHeight * mChannel * mBytesPerValue);
            mInputBuffer.order(ByteOrder.nativeOrder());
            maskOutput = new float[1][mOutputWidth][mOutputHeight][1];
            maskBitmap = Bitmap.createBitmap(mOutputWidth, mOutputHeight, Bitmap.Config.ARGB_8888);
            maskBytes = new byte[mOutputWidth*mOutputHeight];
        } else if (mOption == 2) {
            mPreprocessProgram = compileComputeShader(mInputWidth, mInputHeight);
            setupGlBuffers();
            mInterpreter = new Interpreter(mModel);
            Tensor inputTensor = mInterpreter.getInputTensor(0);
            GpuDelegate gpuDelegate = mGpuDelegate = new GpuDelegate();
            gpuDelegate.bindGlBufferToTensor(inputTensor, mBufferIn);
            mInterpreter.modifyGraphWithDelegate(gpuDelegate);
            mInputBuffer = ByteBuffer.allocateDirect(mBatchSize * mInputWidth * mInputHeight * mChannel * mBytesPerValue);
            mInputBuffer.order(ByteOrder.nativeOrder());
            maskOutput = new float[1][mOutputWidth][mOutputHeight][1];
            maskBitmap = Bitmap.createBitmap(mOutputWidth, mOutputHeight, Bitmap.Config.ARGB_8888);
            maskBytes = new byte[mOutputWidth*mOutputHeight];
        } else if (mOption == 3) {
            Log.d(TAG, "case 3. ImageSegmentation.");
            mPreprocessProgram = compileComputeShader(mInputWidth, mInputHeight);
            mWriteProgram = compileOutputShader(mOutputWidth, mOutputHeight);
            setupGlBuffers();
            // Buffer-handle output lets the delegate write directly to the GL buffer bound to
            // output 0, so no Java output array is needed.
            mOptions.setAllowBufferHandleOutput(true);
            mInterpreter = new Interpreter(mModel, mOptions);
            Tensor inputTensor = mInterpreter.getInputTensor(0);
            Tensor outputTensor = mInterpreter.getOutputTensor(0);
            GpuDelegate gpuDelegate = mGpuDelegate = new GpuDelegate();
            gpuDelegate.bindGlBufferToTensor(inputTensor, mBufferIn);
            // Both tensors are bound before modifyGraphWithDelegate applies the delegate.
            gpuDelegate.bindGlBufferToTensor(outputTensor, mBufferOut);
            mInterpreter.modifyGraphWithDelegate(gpuDelegate);
            maskBitmap = Bitmap.createBitmap(mOutputWidth, mOutputHeight, Bitmap.Config.ARGB_8888);
            maskBytes = new byte[mOutputWidth * mOutputHeight];
        }
        Log.d(TAG, "Created a Tensorflow Lite ImageSegmentation.");
    }

    private void runInterpreter() {
        switch (mOption) {
            case 0:
            case 1:
                // Options 0 and 1 feed the CPU buffer. Option 2 passes a null input because the
                // data sits in the bound GL buffer, but it still reads the mask into maskOutput.
                // Option 3 passes null for both, since both tensors are GL-bound.
                mInterpreter.run(mInputBuffer, maskOutput);
                break;
            case 2:
                mInterpreter.run(null, maskOutput);
                break;
            case 3:
                mInterpreter.run(null, null);
                break;
        }
    }

    /**
     * Options 0 and 1 log and return 0. Otherwise the texture is preprocessed into mBufferIn and
     * the model runs; option 2 then builds maskBytes, and option 3 postprocesses mBufferOut.
     */
    @Override
    public int classifyTexture(int texId) {
        switch (mOption) {
            case 0:
            case 1:
                Log.e(TAG, "mOption = 0 or 1 can not use classifyFrame(int texId)");
                return 0;
            default:
                runPreprocess(mBufferIn, texId);
                runInterpreter();
                if (mOption == 2) {
                    for (int y = 0; y < mOutputHeight; y++) {
                        for (int x = 0; x < mOutputWidth; x++) {
                            // Row-major index; for example, x 3 on row 2 is 2*256+3 = 515.
                            int detect_pos = y * mOutputWidth + x;
                            float pixel_val = maskOutput[0][y][x][0];
                            // Mask values are scaled to the 0 to 255 range and truncated, so 0.5
                            // gives 127. Values above 127 keep their low 8 bits but read as
                            // negative in the signed byte.
                            int detect_val = (int)(pixel_val * 255);
                            maskBytes[detect_pos] = (byte)detect_val;
                        }
                    }
                } else if (mOption == 3) {
                    runPostprocess(mBufferOut);
                }
                // Option 2 also returns mOutTex even though it runs no postprocess.
                return mOutTex;
        }
    }

    /**
     * Segmentation produces no count or points, so this returns 0 results and getOutputPoints
     * returns null.
     */
    @Override
    public int getResultCount() {
        return 0;
    }

    @Override
    public float[][] getOutputPoints() {
        return null;
    }

    @Override
    public void release() {
        // Closes the interpreter, then the delegate if one was created, and drops the model
        // reference.
        mInterpreter.close();
        if (mGpuDelegate != null) {
            mGpuDelegate.close();
        }
        mInterpreter = null;
        mModel = null;
    }
}
