/*
 * Stand-in for TensorFlow Lite's GPU delegate: the constant model of the Interpreter stand-in
 * needs no GPU, so binding a GL buffer to a tensor is accepted and has no effect, and closing
 * frees nothing.
 */
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Tensor;

public class GpuDelegate {

    public boolean bindGlBufferToTensor(Tensor tensor, int bufferHandle) {
        return true;
    }

    public void close() {
    }
}
