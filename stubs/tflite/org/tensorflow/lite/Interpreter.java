/*
 * Stand-in for TensorFlow Lite's Interpreter (no served build has this API and runs off Android).
 * It runs a constant model: the model buffer holds the output tensors' float32 values, in native
 * byte order and output index order, and each run copies them into the output arrays. An empty
 * model leaves the outputs as they are.
 */
package org.tensorflow.lite;

import org.tensorflow.lite.gpu.GpuDelegate;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Map;
import java.util.TreeMap;

public final class Interpreter {

    public static class Options {
        public Options addDelegate(GpuDelegate delegate) {
            return this;
        }

        public Options setAllowFp16PrecisionForFp32(boolean allow) {
            return this;
        }

        public Options setAllowBufferHandleOutput(boolean allow) {
            return this;
        }
    }

    private ByteBuffer model;

    public Interpreter(ByteBuffer model) {
        this(model, new Options());
    }

    public Interpreter(ByteBuffer model, Options options) {
        this.model = model;
    }

    /**
     * Any index gives a tensor; TensorFlow Lite rejects an out-of-range one.
     */
    public Tensor getInputTensor(int index) {
        return new Tensor();
    }

    public Tensor getOutputTensor(int index) {
        return new Tensor();
    }

    public void modifyGraphWithDelegate(GpuDelegate delegate) {
    }

    public void run(Object input, Object output) {
        Map<Integer, Object> outputs = new TreeMap<>();
        outputs.put(0, output);
        runForMultipleInputsOutputs(new Object[]{input}, outputs);
    }

    /**
     * Inputs are ignored here; TensorFlow Lite feeds them to the model.
     */
    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        if (model == null) {
            throw new IllegalStateException("The interpreter has been closed.");
        }
        FloatBuffer values = model.duplicate().rewind().order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (Object output : new TreeMap<>(outputs).values()) {
            fill(output, values);
        }
    }

    private static void fill(Object array, FloatBuffer values) {
        if (array instanceof float[]) {
            float[] leaf = (float[]) array;
            int n = Math.min(leaf.length, values.remaining());
            values.get(leaf, 0, n);
        } else if (array instanceof Object[]) {
            for (Object element : (Object[]) array) {
                fill(element, values);
            }
        }
    }

    public void close() {
        model = null;
    }
}
