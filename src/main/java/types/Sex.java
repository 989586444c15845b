/*
 * Ordinals are sent to devices, so the declaration order must stay fixed.
 */
package types;

/**
 * The user's sex. Workers write the ordinal to devices, where 1 is male and 2 is female.
 */
public enum Sex {
    ICSexTypeUnknown,
    ICSexTypeMale,
    ICSexTypeFemal
}
