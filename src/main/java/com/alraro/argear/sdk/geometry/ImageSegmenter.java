package com.alraro.argear.sdk.geometry;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;
import org.tensorflow.lite.gpu.GpuDelegate;

/**
 * Segmenter that produces a 256x256 single-channel mask, either through the CPU output array, a
 * byte mask, or a GL output buffer.
 */
public class ImageSegmenter extends InferenceModel {
    public static final String TAG = "i";
    protected float[][][][] maskOutput;
    private byte[] maskBytes;
    private Bitmap maskBitmap;

    public ImageSegmenter(Context context, int option) {
        ModelType modelType = ModelType.SEGMENTATION;

        // With mean 0 and scale 1, input pixels reach the model unshifted and unscaled.
        mean = 0.0f;
        scale = 1.0f;
        batchSize = 1;
        channels = 4;
        outputChannels = 1;

        inputWidth = 256;
        inputHeight = 256;
        outputWidth = inputWidth;
        outputHeight = inputHeight;

        modelFileName = "ps.bin";

        if (interpreter != null) {
            release();
        }

        modelBuffer = loadModel(context);

        mOption = option;
        if (mOption == 0) {
            interpreter = new Interpreter(modelBuffer, options);
            inputBuffer = ByteBuffer.allocateDirect(batchSize * inputWidth * inputHeight * channels * bytesPerValue);
            inputBuffer.order(ByteOrder.nativeOrder());
            int[] pixelValues = new int[inputWidth * inputHeight];
            maskOutput = new float[1][outputWidth][outputHeight][1];
            maskBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            int[] maskPixels = new int[maskBitmap.getHeight()*maskBitmap.getWidth()];
            maskBytes = new byte[outputWidth*outputHeight];
        } else if (mOption == 1) {
            GpuDelegate gpuDelegate = new GpuDelegate();
            options.addDelegate(gpuDelegate);
            interpreter = new Interpreter(modelBuffer, options);
            inputBuffer = ByteBuffer.allocateDirect(batchSize * inputWidth * inputHeight * channels * bytesPerValue);
            inputBuffer.order(ByteOrder.nativeOrder());
            int[] pixelValues = new int[inputWidth * inputHeight];
            maskOutput = new float[1][outputWidth][outputHeight][1];
            maskBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            int[] maskPixels = new int[maskBitmap.getHeight()*maskBitmap.getWidth()];
            maskBytes = new byte[outputWidth*outputHeight];
        } else if (mOption == 2) {
            shaderProgram = compileComputeShader(inputWidth, inputHeight);
            setupGlBuffers();
            interpreter = new Interpreter(modelBuffer);
            Tensor inputTensor = interpreter.getInputTensor(0);
            GpuDelegate gpuDelegate = new GpuDelegate();
            gpuDelegate.bindGlBufferToTensor(inputTensor, inputBufferId);
            interpreter.modifyGraphWithDelegate(gpuDelegate);
            // Option 2 still allocates the ByteBuffer even though the input comes from the GL
            // buffer, because maskOutput is read on the CPU in classifyTexture.
            inputBuffer = ByteBuffer.allocateDirect(batchSize * inputWidth * inputHeight * channels * bytesPerValue);
            inputBuffer.order(ByteOrder.nativeOrder());
            int[] pixelValues = new int[inputWidth * inputHeight];
            maskOutput = new float[1][outputWidth][outputHeight][1];
            maskBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            int[] maskPixels = new int[maskBitmap.getHeight()*maskBitmap.getWidth()];
            maskBytes = new byte[outputWidth*outputHeight];
        } else if (mOption == 3) {
            Log.d(TAG, "case 3. ImageSegmentation.");
            shaderProgram = compileComputeShader(inputWidth, inputHeight);
            writeProgram = compileOutputShader(outputWidth, outputHeight);
            setupGlBuffers();
            options.setAllowBufferHandleOutput(true);
            interpreter = new Interpreter(modelBuffer, options);
            Tensor inputTensor = interpreter.getInputTensor(0);
            Tensor outputTensor = interpreter.getOutputTensor(0);
            GpuDelegate gpuDelegate = new GpuDelegate();
            gpuDelegate.bindGlBufferToTensor(inputTensor, inputBufferId);
            gpuDelegate.bindGlBufferToTensor(outputTensor, outputBufferId);
            interpreter.modifyGraphWithDelegate(gpuDelegate);
            // Option 3 allocates no maskOutput; it passes null to run and never reads the array.
            maskBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            int[] maskPixels = new int[maskBitmap.getHeight() * maskBitmap.getWidth()];
            maskBytes = new byte[outputWidth * outputHeight];
        }
        Log.d(TAG, "Created a Tensorflow Lite ImageSegmentation.");
    }

    private void runInterpreter() {
        switch (mOption) {
            case 0:
            case 1:
                interpreter.run(inputBuffer, maskOutput);
                break;
            case 2:
                interpreter.run(null, maskOutput);
                break;
            case 3:
                // Both input and output are null because both tensors are bound to GL buffers.
                interpreter.run(null, null);
                break;
        }
    }

    @Override
    public int classifyTexture(int texId) {
        switch (mOption) {
            case 0:
            case 1:
                Log.e(TAG, "mOption = 0 or 1 can not use classifyFrame(int texId)");
                return 0;
            default:
                runPreprocess(inputBufferId, texId);
                runInterpreter();
                // The CPU mask is indexed [y][x] even though maskOutput was allocated as
                // [width][height]; this only matches because the two sizes are equal.
                if (mOption == 2) {
                    float[][][][] outputFeatureArray = maskOutput;
                    for (int y = 0; y < outputHeight; y++) {
                        for (int x = 0; x < outputWidth; x++) {
                            int detect_pos = y * outputWidth + x;
                            float pixel_val = outputFeatureArray[0][y][x][0];
                            // A probability is scaled to one byte, for example 0.5 becomes 127.
                            // Values of 1.0 wrap to -1 as a signed byte.
                            int detect_val = (int)(pixel_val * 255);
                            maskBytes[detect_pos] = (byte)detect_val;
                        }
                    }
                } else if (mOption == 3) {
                    runPostprocess(outputBufferId);
                }
                // Option 2 also returns outputTextureId even though it runs no postprocess.
                return outputTextureId;
        }
    }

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
        // Unlike the other models, release leaves the mask buffers and bitmap allocated.
        interpreter.close();
        interpreter = null;
        modelBuffer = null;
    }
}
