package mapping;

import enums.UrlUtil;

public abstract class SwitchMapping {
    public static final int[] ordinalMap;

    static {
        // The table has one slot per element returned by createArray(2), and any slot left unset
        // reads as zero.
        ordinalMap = new int[UrlUtil.createArray(2).length];
        try {
            SwitchMapping.ordinalMap[1] = 1;
        }
        catch(NoSuchFieldError ignored) {
        }

        try {
            SwitchMapping.ordinalMap[0] = 2;
        }
        catch(NoSuchFieldError ignored) {
        }
    }
}
