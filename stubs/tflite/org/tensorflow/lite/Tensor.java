/*
 * Stand-in for TensorFlow Lite's Tensor: a handle that the GPU delegate binds buffers to.
 */
package org.tensorflow.lite;

/**
 * Unlike TensorFlow Lite's Tensor, this has no shape or data type.
 */
public final class Tensor {
}
