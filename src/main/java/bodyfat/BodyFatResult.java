/*
 * Holds every value the body-fat algorithm outputs: whole-body figures first, then five groups of
 * per-segment fat, muscle, impedance and bone.
 */
package bodyfat;

/**
 * Body composition computed from a {@link BodyFatInput}. Percentages are of body weight, masses
 * in kg; the segment values are set for a five-segment input only.
 */
public class BodyFatResult {
    public double bmi;
    public double bodyFatPercent;
    public double subcutaneousFatPercent;
    /** Visceral fat in kg. */
    public double visceralFat;
    public double musclePercent;
    public double skeletalMusclePercent;
    /** Basal metabolic rate in kcal a day. */
    public int bmr;
    public double boneMass;
    public double moisturePercent;
    public double proteinPercent;
    public int physicalAge;
    public double bodyScore;
    /** BMI class: 0 under, 1 normal, 2 over, 3 obese. */
    public int level;
    /** 1 to 9: fat low, normal or high (rows) by muscle low, normal or high (columns). */
    public int bodyType;
    public double idealWeight;
    public double fatMass;
    public double leanMass;

    /**
     * Each group below lists its segments in the order BodyFatInput names them: trunk, left arm,
     * right arm, left leg, right leg.
     */
    public double trunkFat;
    public double leftArmFat;
    public double rightArmFat;
    public double leftLegFat;
    public double rightLegFat;
    public double trunkMuscle;
    public double leftArmMuscle;
    public double rightArmMuscle;
    public double leftLegMuscle;
    public double rightLegMuscle;
    public double trunkImp;
    public double leftArmImp;
    public double rightArmImp;
    public double leftLegImp;
    public double rightLegImp;
    public double trunkBone;
    public double leftArmBone;
    public double rightArmBone;
    public double leftLegBone;
    public double rightLegBone;
}
