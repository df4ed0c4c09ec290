package util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import app.ui.ViewDragCallback;
import android.util.Pair;

import java.util.Objects;

public abstract class MapUtils extends ViewDragCallback {
    public static int mapCapacity(int expectedSize) {
        if(expectedSize < 0) {
            return expectedSize;
        }

        if(expectedSize < 3) {
            return expectedSize + 1;
        }

        // Sized so expectedSize fits under the 0.75 load factor, so 12 gives 1 + 16 = 17. Negative
        // sizes pass through unchanged, sizes under 3 get one added, and sizes from 2^30 up are
        // capped at Integer.MAX_VALUE.
        return expectedSize >= 0x40000000 ? 0x7FFFFFFF : ((int)(1.0f + ((float)expectedSize) / 0.75f));
    }

    public static Map toMap(ArrayList pairs) {
        switch(pairs.size()) {
            case 0: {
                // The empty and single-pair results are shared or immutable maps, not a
                // LinkedHashMap.
                return Collections.EMPTY_MAP;
            }
            case 1: {
                Pair pair = (Pair)pairs.get(0);
                Objects.requireNonNull(pair, "pair");
                Map singleMap = Collections.singletonMap(pair.first, pair.second);
                Objects.requireNonNull(singleMap, "singletonMap(pair.first, pair.second)");
                return singleMap;
            }
            default: {
                // LinkedHashMap keeps the pairs in list order, and a later duplicate key
                // overwrites the earlier value.
                Map map = new LinkedHashMap(MapUtils.mapCapacity(pairs.size()));
                for(Object element: pairs) {
                    map.put(((Pair)element).first, ((Pair)element).second);
                }

                return map;
            }
        }
    }
}
