/*
 * Only sugar is defined, at ordinal 0.
 */
package n2;

/**
 * Nutrition fact a kitchen scale is told about; the ordinal picks the command after 0xB1.
 */
public enum NutritionFactType {
    ICKitchenScaleNutritionFactTypeSugar
}
