/*
 * Turns the output tensors of a multi-person keypoint model into joint coordinates for each person
 * in image pixels. decode takes the heatmap, offset, forward and backward displacement maps from
 * the output map. searchPoses then pops heatmap local maxima, highest score first, as seeds. Each
 * seed that is not near the same joint of an accepted pose is grown by buildPose along the joint
 * tree in edges. It works toward joint 0 with the backward map, then outward with the forward map.
 * Positions are built in model-input pixels, scaled to the image, and flattened by toKeypoints.
 */
package com.alraro.argear.sdk.geometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.PriorityQueue;

public class KeypointDecoder {

    /**
     * Identity table, so the joint id stored in a keypoint's fourth slot equals its index.
     */
    int[] indices = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    /**
     * Each pair is {parent, child} in a tree of 17 joints rooted at 0. The row number of a pair is
     * the channel used to read it from the displacement maps.
     */
    int edges[][] = new int[][]{{0, 1}, {1, 3}, {0, 2}, {2, 4},
            {0, 5}, {5, 7}, {7, 9}, {5, 11},
            {11, 13}, {13, 15}, {0, 6}, {6, 8},
            {8, 10}, {6, 12}, {12, 14}, {14, 16}
    };

    public KeypointDecoder() {
    }

    /**
     * Each map is a four-level array whose first level is taken at index 0. The ratios rescale
     * input pixels to image pixels, e.g. 480 / 240 gives 2.
     */
    public float[][] decode(Map<Integer, Object> outputMap, float image_height, float input_height, float image_width, float input_width) {
        float[][][] heatmaps = ((float[][][][]) outputMap.get(0))[0];
        float[][][] offsets = ((float[][][][]) outputMap.get(1))[0];
        float[][][] bwdmaps = ((float[][][][]) outputMap.get(3))[0];
        float[][][] fwdmaps = ((float[][][][]) outputMap.get(2))[0];

        int outputStride = 16;
        int maxPoseDetections = 5;
        int nmsRadius = 30;

        float height_ratio = image_height / input_height;
        float width_ratio = image_width / input_width;

        ArrayList<Pose> poses = searchPoses(heatmaps, offsets, fwdmaps, bwdmaps, height_ratio, width_ratio, outputStride, maxPoseDetections, 0.5f, nmsRadius);

        return toKeypoints(poses);
    }

    /**
     * Returns null when no pose was found. Each joint is stored as row then column, and here it is
     * written as column then row, so a joint at row 40, column 100 becomes 100, 40.
     */
    public float[][] toKeypoints(ArrayList<Pose> poses) {
        if (poses.size() == 0) {
            return null;
        }
        int num_joints = 17;
        float kps[][] = new float[poses.size()][num_joints * 2];

        for (int i = 0; i < poses.size(); ++i) {
            for (int k = 0; k < num_joints; ++k) {
                kps[i][k * 2] = poses.get(i).getJoints()[k][1];
                kps[i][k * 2+1] = poses.get(i).getJoints()[k][0];
            }
        }

        return kps;
    }


    public ArrayList<Pose> searchPoses(float[][][] heatmap,
                                       float[][][] offset,
                                       float[][][] fwdmap,
                                       float[][][] bwdmap,
                                       float height_ratio, float width_ratio,
                                       int outputStride,
                                       int max_pose_detections,
                                       float minPartScore,
                                       int nmsRadius) {

        int squared_nms_radius = nmsRadius * nmsRadius;
        ArrayList<Pose> poses = new ArrayList<>();

        // Orders by score, largest first, so remove always yields the strongest remaining seed.
        Comparator<float[]> comparator = new Comparator<float[]>() {
            @Override
            public int compare(float[] lhs, float[] rhs) {
                if (lhs[2] > rhs[2]) {
                    return -1;
                }
                return 1;
            }
        };

        PriorityQueue<float[]> priority_queue = new PriorityQueue<>(comparator);


        // A radius of 1 means a seed must be unbeaten in its 3x3 neighbourhood.
        enqueueMaxima(minPartScore, 1, heatmap, priority_queue);


        // Stops after max_pose_detections poses or when the seeds run out. Suppressed seeds still
        // count toward the queue draining but not toward the pose count.
        while (poses.size() < max_pose_detections && !priority_queue.isEmpty()) {
            float[] root = priority_queue.remove();
            float[] root_point = toImageCoords(root, outputStride, offset);
            root_point[0] *= height_ratio;
            root_point[1] *= width_ratio;

            // A seed is skipped when a pose already accepted has the same joint type within
            // nmsRadius pixels. The seed is rescaled as accepted poses are, so both points are
            // compared in the image frame.
            if (isSuppressed(poses, squared_nms_radius, root_point, (int) root[3])) {
                continue;
            }

            // buildPose returns input-frame positions, so they are scaled here to match the frame
            // of accepted poses.
            float[][] keypoints = buildPose(root, heatmap, offset, outputStride, fwdmap, bwdmap);

            for (int i = 0; i < keypoints.length; ++i) {
                keypoints[i][0] *= height_ratio;
                keypoints[i][1] *= width_ratio;
            }
            // The score is taken before the new pose is added, so it is only checked against
            // earlier poses.
            float score = poseScore(poses, squared_nms_radius, keypoints);
            System.out.println("score : " + score);
            poses.add(new Pose(keypoints, score));
        }

        return poses;
    }

    /**
     * Only joints farther than the NMS radius from the same joint of every earlier pose
     * contribute. The sum is still divided by all joints, so with 17 joints and 5 free joints at
     * 0.8 the result is 4 / 17.
     */
    public float poseScore(ArrayList<Pose> poses, int squared_nms_radius, float[][] keypoints) {
        float totalScore = 0.0f;
        for (int i = 0; i < keypoints.length; ++i) {
            float[] keypoint_point = new float[2];
            keypoint_point[0] = keypoints[i][0];
            keypoint_point[1] = keypoints[i][1];

            float keypoint_score = keypoints[i][2];
            if (!isSuppressed(poses, squared_nms_radius, keypoint_point, i)) {
                totalScore += keypoint_score;
            }
        }
        return totalScore / keypoints.length;
    }

    /**
     * Only the seed joint is filled at first, and every other slot stays at zero.
     */
    public float[][] buildPose(float[] score, float[][][] heatmap, float[][][] offset, int outputStride, float[][][] fwdMap, float[][][] bwdmap) {

        int numParts = heatmap[0][0].length;
        int numEdges = edges.length;

        float[][] keypoint = new float[numParts][4];
        for (int i = 0; i < numParts; ++i) {
            keypoint[i][0] = 0;
            keypoint[i][1] = 0;
            keypoint[i][2] = 0;
            keypoint[i][3] = 0;
        }

        float rootScore = score[2];
        int rootId = (int) score[3];
        float[] rootPoint = toImageCoords(score, outputStride, offset);
        keypoint[rootId][0] = rootPoint[0];
        keypoint[rootId][1] = rootPoint[1];
        keypoint[rootId][2] = rootScore;
        keypoint[rootId][3] = indices[rootId];

        // Walking the edges backward reaches parents from children and fills a parent only while
        // its score is zero. With abs_tol 0, isClose to 0 holds only for exactly 0. Joints that
        // are found earlier are never overwritten.
        for (int edges_id = numEdges - 1; edges_id >= 0; --edges_id) {
            int sourceKeypointId = edges[edges_id][1];
            int targetKeypointId = edges[edges_id][0];
            if (keypoint[sourceKeypointId][2] > 0.0f && isClose(keypoint[targetKeypointId][2], 0.0f, 0.000000001f, 0.0f)) {
                keypoint[targetKeypointId] = expandJoint(edges_id, keypoint[sourceKeypointId], targetKeypointId, heatmap, offset, outputStride, bwdmap);
            }
        }

        // The forward pass then fills children from parents that now have a positive score.
        for (int i = 0; i < numEdges; ++i) {
            int sourceKeypointId = edges[i][0];
            int targetKeypointId = edges[i][1];

            if (keypoint[sourceKeypointId][2] > 0.0f && isClose(keypoint[targetKeypointId][2], 0.0f, 0.000000001f, 0.0f)) {
                keypoint[targetKeypointId] = expandJoint(i, keypoint[sourceKeypointId], targetKeypointId, heatmap, offset, outputStride, fwdMap);
            }
        }

        return keypoint;
    }


    /**
     * Snaps the source position to its grid cell and adds that cell's displacement for this edge.
     * It snaps the result again, then reads the target joint's score there. The final position is
     * the cell times outputStride plus the target's own offset.
     */
    public float[] expandJoint(int edgeId, float[] sourceKeypoint, int targetid, float[][][] heatmap, float[][][] offset, int outputStride, float[][][] dispMap) {

        int numRows = heatmap.length;
        int numCols = heatmap[0].length;

        float[] gridCell = toGridCell(sourceKeypoint, outputStride, numRows, numCols);

        float[] offsetVec = sampleOffset(edgeId, gridCell, dispMap);

        float[] pt = toGridCell(add(sourceKeypoint, offsetVec), outputStride, numRows, numCols);

        int y = (int) pt[1];
        int x = (int) pt[0];
        float score = heatmap[x][y][targetid];

        float[] point = new float[2];
        point[0] = pt[0] * outputStride;
        point[1] = pt[1] * outputStride;

        offsetVec = readVector(x, y, targetid, offset);
        float[] targetKeypoint = add(point, offsetVec);

        float[] result = new float[4];
        result[0] = targetKeypoint[0];
        result[1] = targetKeypoint[1];
        result[2] = score;
        result[3] = indices[targetid];

        return result;
    }

    public float[] add(float[] a, float[] b) {
        return new float[]{a[0] + b[0], a[1] + b[1]};
    }

    /**
     * The channels split in half: channel edgeId gives the row shift, and edgeId plus half gives
     * the column shift.
     */
    public float[] sampleOffset(int edgeId, float[] gridCell, float[][][] dispMap) {
        float[] result = new float[2];

        int numParts = dispMap[0][0].length / 2;
        int y = (int) gridCell[1];
        int x = (int) gridCell[0];

        result[0] = dispMap[x][y][edgeId];
        result[1] = dispMap[x][y][edgeId + numParts];
        return result;
    }


    /**
     * Divides by the stride, rounds, and clamps into the grid. With stride 16, point (100, 37)
     * maps to cell (6, 2), and negative results become 0.
     */
    public float[] toGridCell(float[] point, int outputStride, int numRows, int numCols) {
        float minRC = 0;
        float maxRow = numRows - 1;
        float maxCol = numCols - 1;

        float row = clamp(Math.round(point[0] / outputStride), minRC, maxRow);
        float col = clamp(Math.round(point[1] / outputStride), minRC, maxCol);

        return new float[]{row, col};
    }

    public float clamp(float x, float min, float max) {
        if (x < min) {
            return min;
        } else if (x > max) {
            return max;
        }
        return x;
    }

    /**
     * Returns true when the difference is within rel_tol of the larger magnitude or within
     * abs_tol.
     */
    public boolean isClose(float a, float b, float rel_tol, float abs_tol) {
        return Math.abs(a - b) <= Math.max(rel_tol * Math.max(Math.abs(a), Math.abs(b)), abs_tol);
    }

    /**
     * Compares the point only with the same joint index in each accepted pose. With radius 30, a
     * distance of (18, 24) gives 324 + 576 = 900, which is within 900 and so suppressed.
     */
    public boolean isSuppressed(ArrayList<Pose> poses, int squared_nms_radius, float[] point, int keypoint_index) {

        float y_1 = point[1];
        float x_1 = point[0];

        boolean isSuppressed = false;

        for (int i = 0; i < poses.size(); ++i) {
            float[][] poseDescription = poses.get(i).getJoints();

            float y_2 = poseDescription[keypoint_index][1];
            float x_2 = poseDescription[keypoint_index][0];

            if (squaredDistance(x_1, y_1, x_2, y_2) <= squared_nms_radius) {
                isSuppressed = true;
                break;
            }
        }

        return isSuppressed;
    }

    public float squaredDistance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return dx * dx + dy * dy;
    }


    /**
     * score holds row, column, value and joint id. The result is cell times stride plus the
     * sub-cell offset, in input pixels.
     */
    public float[] toImageCoords(float[] score, int outputStride, float[][][] offset) {
        int i = (int) score[0];
        int j = (int) score[1];
        int keypoint_id = (int) score[3];
        float[] vec = readVector(i, j, keypoint_id, offset);

        return new float[]{i * outputStride + vec[0], j * outputStride + vec[1]};
    }

    /**
     * Offset channels hold 17 row components followed by 17 column components.
     */
    public float[] readVector(int i, int j, int id, float[][][] offset) {

        return new float[]{offset[i][j][id], offset[i][j][id + 17]};
    }

    public void enqueueMaxima(float threshold, int nms_radius, float[][][] heatmap, PriorityQueue<float[]> priority_queue) {
        int numRows = heatmap.length;
        int numCols = heatmap[0].length;
        int numKeypoints = heatmap[0][0].length;

        for (int i = 0; i < numRows; ++i) {
            for (int j = 0; j < numCols; ++j) {
                for (int k = 0; k < numKeypoints; ++k) {
                    float score = heatmap[i][j][k];
                    if (score < threshold) {
                        continue;
                    }

                    if (isLocalMax(k, score, i, j, nms_radius, heatmap)) {
                        float[] value = new float[4];
                        value[0] = i;
                        value[1] = j;
                        value[2] = score;
                        value[3] = k;
                        priority_queue.add(value);
                    }
                }
            }
        }
    }

    /**
     * Ties do not fail the check, because only a strictly larger neighbour rejects the point. The
     * window is clipped at the heatmap borders.
     */
    public boolean isLocalMax(int keypoint_id, float score, int y, int x, int nms_radius, float[][][] heatmap) {
        int height = heatmap.length;
        int width = heatmap[0].length;
        boolean result = true;

        outerLoop:
        for (int i = Math.max(y - nms_radius, 0), y_end = Math.min(y + nms_radius + 1, height); i < y_end; i++) {
            for (int j = Math.max(x - nms_radius, 0), x_end = Math.min(x + nms_radius + 1, width); j < x_end; j++) {
                if (heatmap[i][j][keypoint_id] > score) {
                    result = false;
                    break outerLoop;
                }
            }
        }
        return result;
    }


    public class Pose {
        private float[][] joints;

        public Pose(float[][] joints, float score) {
            this.joints = joints;
        }

        public float[][] getJoints() {
            return joints;
        }
    }
}
