package app.theme;

/**
 * Abstract, so it cannot be instantiated directly; it only holds a static id table.
 */
abstract public class ThemeAttrIds {

    // Attribute ids of a styleable, in index order
    public static final int[] themeAttrs = {16842948, 16842987, 16842993, 2130969157, 2130969158, 2130969159, 2130969160,
            2130969161, 2130969336, 2130969717, 2130969794, 2130969809};
}
