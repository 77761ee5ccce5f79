/*
 * Stores an axis-aligned rectangle as a min and a max corner point, where min holds the smaller x
 * and y. A box can be set from a position and size, from two corners given in any order, or left
 * empty. intersection and overlaps compare two boxes through these corners, and width, height and
 * area are derived from them.
 */
package com.alraro.argear.sdk.geometry;

public class BoundingBox
{
    private Point2f min = new Point2f();
    private Point2f max = new Point2f();

    BoundingBox()
    {
        reset();
    }

    BoundingBox(float left, float top, float width, float height)
    {
        setRect(left, top, width, height);
    }

    BoundingBox(Point2f left, Point2f right)
    {
        setCorners(left, right);
    }

    /**
     * Min goes to Float.MAX_VALUE and max to Float.MIN_VALUE, so min lies above max on both axes
     * and isEmpty reports true until a setter runs.
     */
    private void reset()
    {
        min.set(Float.MAX_VALUE, Float.MAX_VALUE);
        max.set(Float.MIN_VALUE, Float.MIN_VALUE);
    }

    private float getMinX()
    {
        return min.getX();
    }

    private float getMaxX()
    {
        return max.getX();
    }

    private float getMinY()
    {
        return min.getY();
    }

    private float getMaxY()
    {
        return max.getY();
    }

    /**
     * Each axis is ordered on its own, so corners (5,1) and (2,4) give min (2,1) and max (5,4).
     */
    public void setCorners(Point2f p1, Point2f p2)
    {
        if (p1.x <= p2.x) {
            min.setX(p1.x);
            max.setX(p2.x);
        }
        else {
            max.setX(p1.x);
            min.setX(p2.x);
        }
        if (p1.y <= p2.y) {
            min.setY(p1.y);
            max.setY(p2.y);
        }
        else {
            max.setY(p1.y);
            min.setY(p2.y);
        }
    }

    /**
     * A negative w or h leaves max below min, which isEmpty then treats as an empty box.
     */
    public void setRect(float x, float y, float w, float h)
    {
        min.set(x, y);
        max.set(x + w, y + h);
    }

    /**
     * The overlap runs from the larger of the two min corners to the smaller of the two max
     * corners. For example, x spans 0..10 and 5..20 meet at 5..10. If that range is inverted on
     * either axis, an empty no-argument box is returned. Edges that only touch give a box of zero
     * width or height, not an empty one.
     */
    public BoundingBox intersection(BoundingBox r)
    {
        Point2f top = new Point2f(Math.max(getMinX(), r.getMinX()),
                Math.max(getMinY(), r.getMinY()));
        Point2f bottom = new Point2f(Math.min(getMaxX(), r.getMaxX()),
                Math.min(getMaxY(), r.getMaxY()));
        if ((top.getX() > bottom.getX()) || (top.getY() > bottom.getY())) {
            return new BoundingBox();
        }

        return new BoundingBox(top, bottom);

    }

    /**
     * Touching edges count as overlapping, since only ranges that are strictly apart return false.
     */
    public boolean overlaps(BoundingBox r)
    {
        if (isEmpty() || r.isEmpty()) {
            return false;
        }
        if (r.getMaxX() < getMinX() || getMaxX() < r.getMinX())
            return false;
        if (r.getMaxY() < getMinY() || getMaxY() < r.getMinY())
            return false;
        return true;
    }

    public boolean isEmpty()
    {
        return min.getX() > max.getX() || min.getY() > max.getY();
    }

    public float getWidth()
    {
        return max.getX() - min.getX();
    }

    public float getHeight()
    {
        return max.getY() - min.getY();
    }

    public float getArea()
    {
        return getWidth() * getHeight();
    }

    private class Point2f
    {
        private float x;
        private float y;

        Point2f()
        {
            x = 0.0f;
            y = 0.0f;
        }

        Point2f(float x, float y)
        {
            this.x = x;
            this.y = y;
        }

        public void set(float x, float y)
        {
            this.x = x;
            this.y = y;
        }

        public void setX(float x)
        {
            this.x = x;
        }

        public void setY(float y)
        {
            this.y = y;
        }

        public float getX()
        {
            return x;
        }

        public float getY()
        {
            return y;
        }
    }
}
