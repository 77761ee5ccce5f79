/*
 * Shared base for TensorFlow Lite models that take camera textures, holding the interpreter, an
 * optional GPU delegate, the sizes and the GL objects. Subclasses set sizes, normalization and the
 * model name, then call loadModel. In modes 2 and 3 they also call compileComputeShader,
 * optionally compileOutputShader, and setupGlBuffers, which need a current EGL context on the
 * calling thread. Per frame, runPreprocess samples an input texture into a shader storage buffer
 * that the delegate reads as the model input, and runPostprocess writes a storage buffer into
 * mOutTex. Sizes, mean, scale and work-group sizes are pasted into the shader source, so they must
 * be set before compiling.
 */
package com.alraro.argear.sdk.geometry;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES31;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;

public abstract class InferenceModel {

    public enum ModelType {
        FACE_DETECTOR,
        FACE_TRACKER,
        SEGMENTATION,
        HAND_DETECTOR,
        HAND_TRACKER,
        IMAGE_CLASSITICATION,
        BODY_POSE_ESTIMATION,
    }

    protected MappedByteBuffer mModel;

    /**
     * Shared by the constructors: modes 0 and 1 pass it to the interpreter, and mode 1 first adds
     * its GPU delegate to it.
     */
    protected final Interpreter.Options mOptions = new Interpreter.Options();
    protected Interpreter mInterpreter;
    /**
     * The delegate built with the interpreter, if any; release() closes it after the interpreter.
     */
    protected GpuDelegate mGpuDelegate;
    /**
     * The direct input buffer, allocated only in modes 0 and 1.
     */
    protected ByteBuffer mInputBuffer = null;

    /**
     * The preprocess shader applies (value - mMean) / mScale; the defaults of 0 and 1 leave values
     * unchanged.
     */
    protected float mMean = 0.f;
    protected float mScale = 1.f;
    protected int mBatchSize = 1;
    protected int mChannel = 3;
    /**
     * Input is float32, so every buffer size multiplies by these 4 bytes.
     */
    protected int mBytesPerValue = 4;


    /**
     * The texture written in mode 3; it stays 0 in the other modes.
     */
    protected int mOutTex = 0;
    protected int mWriteProgram = 0;
    protected int mPreprocessProgram;
    /**
     * GL buffer names from setupGlBuffers: mBufferIn is created in modes 2 and 3, and mBufferOut
     * only in mode 3.
     */
    protected int mBufferIn;
    protected int mBufferOut;

    /**
     * The compute local size, pasted into the shader source and also used to count the groups
     * dispatched.
     */
    protected int mWorkGroupX = 8;
    protected int mWorkGroupY = 8;

    protected int mInputWidth;
    protected int mInputHeight;

    protected int mOutputWidth;
    protected int mOutputHeight;
    /**
     * This channel count is used only to size mBufferOut.
     */
    protected int mOutChannel = 3;

    /**
     * Selects the path: modes 0 and 1 use mInputBuffer, modes 2 and 3 use mBufferIn, and only mode
     * 3 creates mBufferOut and mOutTex.
     */
    protected int mOption;

    protected String mModelName;

    /**
     * Runs the model on a GL texture in modes 2 and 3; implementations return an output texture id
     * or 0.
     */
    public abstract int classifyTexture(int texId);

    public abstract int getResultCount();

    /**
     * Returns the result array, in which only the first getResultCount() rows belong to the
     * current frame.
     */
    public abstract float[][] getOutputPoints();

    public abstract void release();

    protected MappedByteBuffer loadModel(Context c) {
        try {
            // The model file is read from the hidden .bundles folder under the app files
            // directory, using mModelName, which must be set first.
            String modelPath = c.getFilesDir().getAbsolutePath() + "/.bundles/";
            // The mapping stays valid after the channel and its stream are closed.
            try (FileChannel fileChannel = new FileInputStream(modelPath + mModelName).getChannel()) {
                long size = fileChannel.size();
                return fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, size);
            }
        } catch (Throwable th) {
            // The throwable is rethrown unchanged, so an IOException such as FileNotFoundException
            // reaches the constructor even though loadModel declares none; the throw keyword only
            // satisfies the compiler.
            throw sneakyThrow(th);
        }
    }

    protected boolean setupGlBuffers() {
        // For example, a 128×128 four-channel float input needs 1 × 128 × 128 × 4 × 4 = 262,144
        // bytes.
        int inputSize = (mBatchSize * mInputWidth * mInputHeight * mChannel * mBytesPerValue);
        // The output size uses mOutChannel and a batch of 1, not mBatchSize.
        int outputSize = (1 * mOutputWidth * mOutputHeight * mOutChannel * mBytesPerValue);

        EGLContext eglContext = EGL14.eglGetCurrentContext();
        // With no current EGL context, no GL object can be made, so this returns false and leaves
        // mBufferIn and mOutTex at their defaults.
        if (eglContext.equals(EGL14.EGL_NO_CONTEXT)) {
            return false;
        }

        int buffers[] = new int[1];
        if (mOption == 2 || mOption == 3) {   //for as input buffer of model
            GLES31.glGenBuffers(buffers.length, buffers, 0);
            GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, buffers[0]);
            // Null data reserves uninitialized storage of the full size; the GPU fills it later,
            // in runPreprocess.
            GLES31.glBufferData(GLES31.GL_SHADER_STORAGE_BUFFER, inputSize, null, GLES31.GL_STREAM_COPY);
            // Leaves no storage buffer bound for later GL calls.
            GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, 0);

            mBufferIn = buffers[0];
        }

        if (mOption == 3) {   //for output buffer of model
            // The one-element array is reused for each generated name, and each name is copied
            // into a field before the next call overwrites it.
            GLES31.glGenBuffers(buffers.length, buffers, 0);
            GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, buffers[0]);
            GLES31.glBufferData(GLES31.GL_SHADER_STORAGE_BUFFER, outputSize, null, GLES31.GL_STREAM_COPY);
            GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, 0);

            mBufferOut = buffers[0];

            GLES31.glGenTextures(buffers.length, buffers, 0);
            GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, buffers[0]);

            // Immutable RGBA8 storage with one level, matching the rgba8 format declared in the
            // output shader and passed to glBindImageTexture.
            GLES31.glTexStorage2D(GLES31.GL_TEXTURE_2D, 1, GLES31.GL_RGBA8, mOutputWidth, mOutputHeight);
            GLES31.glTexParameteri(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_MIN_FILTER, GLES31.GL_LINEAR);
            GLES31.glTexParameteri(GLES31.GL_TEXTURE_2D, GLES31.GL_TEXTURE_MAG_FILTER, GLES31.GL_LINEAR);
            GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, 0);

            mOutTex = buffers[0];
        }

        return true;
    }

    protected int compileComputeShader(int width, int height) {
        String shaderCode = "";

        // Three-channel models get a packed RGB layout; any other channel count uses the
        // four-channel RGBA layout below.
        if (mChannel == 3) {
            shaderCode =
                    "   #version 310 es\n" +
                            "   precision mediump float;\n" +
                            "   layout(local_size_x = " + mWorkGroupX + ", local_size_y = " + mWorkGroupY + ") in;\n" +
                            "   layout(binding = 0) uniform sampler2D in_data; \n" +
                            "   layout(std430) buffer;\n" +
                            "   layout(binding = 1) buffer Input { float elements[]; } out_data;\n" +
                            "   void main() {\n" +
                            "     ivec2 gid = ivec2(gl_GlobalInvocationID.xy);\n" +
                            "     if (gid.x >= " + width + " || gid.y >= " + height + ") return;\n" +
                            "     vec2 uv = vec2(gl_GlobalInvocationID.xy) / vec2(" + width + ".0, " + height + ".0);\n" +
                            "     vec4 pixel = texture (in_data, uv);\n" +
                            "     int idx = 3 * (gid.y * " + width + " + gid.x);\n" +
                            "     out_data.elements[idx + 0] = (pixel.x - " + mMean + " ) / " + mScale + ";\n" +
                            "     out_data.elements[idx + 1] = (pixel.y - " + mMean + " ) / " + mScale + ";\n" +
                            "     out_data.elements[idx + 2] = (pixel.z - " + mMean + " ) / " + mScale + ";\n" +
                            "   }";
        } else {
            // For example, with a width of 128 the invocation (3, 2) writes elements 1036 to 1039,
            // since 4 × (2 × 128 + 3) = 1036.
            shaderCode =
                    "   #version 310 es\n" +
                            "   precision mediump float;\n" +
                            "   layout(local_size_x = " + mWorkGroupX + ", local_size_y = " + mWorkGroupY + ") in;\n" +
                            "   layout(binding = 0) uniform sampler2D in_data; \n" +
                            "   layout(std430) buffer;\n" +
                            "   layout(binding = 1) buffer Input { float elements[]; } out_data;\n" +
                            "   void main() {\n" +
                            "     ivec2 gid = ivec2(gl_GlobalInvocationID.xy);\n" +
                            "     if (gid.x >= " + width + " || gid.y >= " + height + ") return;\n" +
                            "     vec2 uv = vec2(gl_GlobalInvocationID.xy) / vec2(" + width + ".0, " + height + ".0);\n" +
                            "     vec4 pixel = texture (in_data, uv);\n" +
                            "     int idx = 4 * (gid.y * " + width + " + gid.x);\n" +
                            "     out_data.elements[idx + 0] = (pixel.x - " + mMean + " ) / " + mScale + ";\n" +
                            "     out_data.elements[idx + 1] = (pixel.y - " + mMean + " ) / " + mScale + ";\n" +
                            "     out_data.elements[idx + 2] = (pixel.z - " + mMean + " ) / " + mScale + ";\n" +
                            "     out_data.elements[idx + 3] = (pixel.a - " + mMean + " ) / " + mScale + ";\n" +
                            "   }";
        }

        // Compile or link failure throws a RuntimeException carrying the driver log, which fails
        // the calling constructor.
        int shader = GLES31.glCreateShader(GLES31.GL_COMPUTE_SHADER);
        GLES31.glShaderSource(shader, shaderCode);
        GLES31.glCompileShader(shader);

        int[] compiled = new int[1];
        GLES31.glGetShaderiv(shader, GLES31.GL_COMPILE_STATUS, compiled, 0);

        if (compiled[0] == 0) {
            String error = "shader - compilation error: " + GLES31.glGetShaderInfoLog(shader);
            throw new RuntimeException(error);
        }

        int program = GLES31.glCreateProgram();
        if (program == 0) {
            String error = "shader - cannot create program";
            throw new RuntimeException(error);
        }

        GLES31.glAttachShader(program, shader);
        GLES31.glLinkProgram(program);

        int[] linkStatus = new int[1];
        GLES31.glGetProgramiv(program, GLES31.GL_LINK_STATUS, linkStatus, 0);

        if (linkStatus[0] == 0) {
            String error = "shader - link error - log: " + GLES31.glGetProgramInfoLog(program);
            throw new RuntimeException(error);
        }
        return program;
    }

    protected int compileOutputShader(int width, int height) {
        // Each invocation reads the float at its pixel index and stores that value in all four
        // channels of destTex at the same coordinates.
        String shaderCode =
                "   #version 310 es\n" +
                        "   precision mediump float;\n" +
                        "   layout(local_size_x = " + mWorkGroupX + ", local_size_y = " + mWorkGroupY + ") in;\n" +
                        "   layout(rgba8, binding = 0) writeonly uniform mediump image2D destTex; \n" +
                        "   layout(std430) buffer;\n" +
                        "   layout(binding = 1) buffer Input { float elements[]; } in_data;\n" +
                        "   void main() {\n" +
                        "     ivec2 gid = ivec2(gl_GlobalInvocationID.xy);\n" +
                        "     if (gid.x >= " + width + " || gid.y >= " + height + ") return;\n" +
                        "     vec2 uv = vec2(gl_GlobalInvocationID.xy) / " + height + ".0;\n" +
                        "     vec4 pixel;\n" +
                        "     int idx = (gid.y * " + width + " + gid.x);\n" +
                        "     pixel.x = in_data.elements[idx + 0];\n" +
                        "     pixel.y = in_data.elements[idx + 0];\n" +
                        "     pixel.z = in_data.elements[idx + 0];\n" +
                        "     pixel.a = in_data.elements[idx + 0];\n" +
                        "     imageStore(destTex,  gid, pixel );\n" +
                        "   }";

        int shader = GLES31.glCreateShader(GLES31.GL_COMPUTE_SHADER);
        GLES31.glShaderSource(shader, shaderCode);
        GLES31.glCompileShader(shader);

        int[] compiled = new int[1];
        GLES31.glGetShaderiv(shader, GLES31.GL_COMPILE_STATUS, compiled, 0);

        if (compiled[0] == 0) {
            String error = "shader - compilation error: " + GLES31.glGetShaderInfoLog(shader);
            throw new RuntimeException(error);
        }

        int program = GLES31.glCreateProgram();
        if (program == 0) {
            String error = "shader - cannot create program";
            throw new RuntimeException(error);
        }

        GLES31.glAttachShader(program, shader);
        GLES31.glLinkProgram(program);

        int[] linkStatus = new int[1];
        GLES31.glGetProgramiv(program, GLES31.GL_LINK_STATUS, linkStatus, 0);

        if (linkStatus[0] == 0) {
            String error = "shader - link error - log: " + GLES31.glGetProgramInfoLog(program);
            throw new RuntimeException(error);
        }
        return program;
    }

    /**
     * writeBinding is the storage buffer name, and readBinding is the texture name.
     */
    void runPreprocess(int writeBinding, int readBinding) {
        int w = mInputWidth;
        int h = mInputHeight;

        // The texture goes to the active texture unit, which the shader samples as binding 0.
        GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, readBinding);
        // Index 1 matches the out_data binding in the shader.
        GLES31.glBindBufferBase(GLES31.GL_SHADER_STORAGE_BUFFER, 1, writeBinding);

        GLES31.glUseProgram(mPreprocessProgram);
        // Rounded up so a partial group covers the remainder: 337 columns take 43 groups of 8,
        // and the shader skips the invocations past the edge.
        GLES31.glDispatchCompute((w + mWorkGroupX - 1) / mWorkGroupX, (h + mWorkGroupY - 1) / mWorkGroupY, 1);
        // Makes the shader's buffer writes visible before the delegate reads the buffer as the
        // input tensor.
        GLES31.glMemoryBarrier(GLES31.GL_SHADER_STORAGE_BARRIER_BIT);

        // Restores default bindings so the caller's rendering state is left unchanged.
        GLES31.glBindBufferBase(GLES31.GL_SHADER_STORAGE_BUFFER, 1, 0);
        GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, 0);
        GLES31.glUseProgram(0);
    }

    /**
     * writeBinding is the storage buffer the shader reads from; the subclasses pass mBufferIn.
     */
    void runPostprocess(int writeBinding) {
        int w = mOutputWidth;
        int h = mOutputHeight;
        //bind output texture to write
        int texIndex = 0;
        boolean isLayered = false;
        int layer = 0;
        int access = GLES31.GL_WRITE_ONLY;
        int texFormat = GLES31.GL_RGBA8;

        GLES31.glUseProgram(mWriteProgram);
        // Binds image unit 0, level 0, write-only RGBA8, matching destTex in the output shader.
        GLES31.glBindImageTexture(texIndex, mOutTex, 0, isLayered, layer, access, texFormat);
        GLES31.glBindBufferBase(GLES31.GL_SHADER_STORAGE_BUFFER, 1, writeBinding);

        GLES31.glDispatchCompute((w + mWorkGroupX - 1) / mWorkGroupX, (h + mWorkGroupY - 1) / mWorkGroupY, 1);
        // Makes the imageStore results visible to later shader image accesses of mOutTex.
        GLES31.glMemoryBarrier(GLES31.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT);

        GLES31.glBindBufferBase(GLES31.GL_SHADER_STORAGE_BUFFER, 1, 0);
        GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, 0);
        GLES31.glUseProgram(0);
    }

    /**
     * Returns the model's input width, not its output width.
     */
    public int getWidth() {
        return mInputWidth;
    }

    public int getHeight() {
        return mInputHeight;
    }

    public int getChannels() {
        return mChannel;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown unchanged, while
        // the call site infers T as RuntimeException.
        throw (T) thrown;
    }
}
