/*
 * Five segments (two arms, two legs and the trunk) each have fat, muscle, impedance and bone, in
 * twenty doubles that default to 0.0, so an unset value cannot be told from a real zero.
 */
package model;

/**
 * Per-segment body composition (arms, legs, trunk) of an eight-electrode reading.
 */
public class BodyCompositionData {
    public double leftArmFat;
    public double rightArmFat;
    public double leftLegFat;
    public double rightLegFat;
    public double trunkFat;
    public double leftArmMuscle;
    public double rightArmMuscle;
    public double leftLegMuscle;
    public double rightLegMuscle;
    public double trunkMuscle;
    public double leftArmImp;
    public double rightArmImp;
    public double leftLegImp;
    public double rightLegImp;
    public double trunkImp;
    public double leftArmBone;
    public double rightArmBone;
    public double leftLegBone;
    public double rightLegBone;
    public double trunkBone;
}
