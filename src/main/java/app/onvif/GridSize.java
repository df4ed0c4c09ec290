/*
 * Holds a mutable width and height pair that is compared by value and printed as "width x height".
 */
package app.onvif;

public final class GridSize {
        public int width = 0;
        public int height = 0;

        @Override
        public final boolean equals(Object obj) {
            if (!(obj instanceof GridSize))
                return false;
            GridSize g = (GridSize) obj;
            return g.width == width && g.height == height;
        }

        @Override
        public final int hashCode() {
            // For example, 640 x 480 hashes to 640 * 31 + 480 = 20320.
            return width * 31 + height;
        }

        @Override
        public final String toString() {
            return width + " x " + height;
        }
    }
