/*
 * Greedy non-maximum suppression over scored boxes keyed by anchor index. sortByScore orders the
 * score map from highest to lowest. nonMaxSuppression walks that order and keeps a box only when
 * its intersection over union with every kept box is at most the threshold, stopping once the
 * output limit is reached. Callers pass the sorted map, because the keep decision depends on
 * iteration order.
 */
package com.alraro.argear.sdk.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NonMaxSuppression {
    /**
     * Disjoint boxes and a zero union both give 0. Two 10x10 boxes sharing a 5x10 strip give 50 /
     * (100+100-50), about 0.333.
     */
    private float iou(BoundingBox box1, BoundingBox box2) {
        if (!box1.overlaps(box2)) {
            return 0.0f;
        }

        BoundingBox inter = box1.intersection(box2);
        float itx = inter.getArea();
        float u = box1.getArea() + box2.getArea() - itx;

        return (u > 0) ? itx / u : 0.0f;
    }

    /**
     * Ties in score are broken by the lower key first, and a LinkedHashMap keeps the sorted order
     * for iteration.
     */
    public Map<Integer, Float> sortByScore(Map<Integer, Float> map) {

        List<Map.Entry<Integer, Float>> list = new LinkedList<Map.Entry<Integer, Float>>(map.entrySet());

        Collections.sort(list, new Comparator<Map.Entry<Integer, Float>>() {
            @Override
            public int compare(Map.Entry<Integer, Float> o1, Map.Entry<Integer, Float> o2) {
                // Descending order.
                int comp = Float.compare(o2.getValue(), o1.getValue());
                if (comp == 0) {
                    return o1.getKey().compareTo(o2.getKey());
                }
                return comp;
            }
        });

        Map<Integer, Float> result = new LinkedHashMap<Integer, Float>();
        for (Iterator<Map.Entry<Integer, Float>> it = list.iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Float> entry = it.next();
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * Returns the kept keys in iteration order; an empty score map gives an empty list.
     */
    public ArrayList<Integer> nonMaxSuppression(Map<Integer, Float> scores, Map<Integer, BoundingBox> boxes, float minSuppressionThreshold, int maxOutputSize) {
        ArrayList<BoundingBox> selectedBoxes = new ArrayList<>();
        ArrayList<Integer> selectedIdx = new ArrayList<>();

        Iterator<Map.Entry<Integer, Float>> iterator = scores.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Float> entry = iterator.next();
            int i = entry.getKey();

            BoundingBox box_cur = boxes.get(i);
            boolean update = true;
            for (BoundingBox box_prev : selectedBoxes) {
                // A box is dropped when its overlap with any kept box exceeds the threshold; an
                // overlap exactly equal to the threshold still keeps it.
                if (iou(box_prev, box_cur) > minSuppressionThreshold) {
                    update = false;
                    break;
                }
            }

            if (update) {
                selectedIdx.add(i);
                selectedBoxes.add(box_cur);
            }
            // The limit is checked after each candidate, so with maxOutputSize 2 the loop ends as
            // soon as the second box is kept.
            if (selectedIdx.size() >= maxOutputSize) {
                break;
            }
        }
        return selectedIdx;
    }

}
