/*
 * Each public method recomputes fat-free mass from the same inputs through ffm and derives its
 * value from that, so the outputs agree with one another. Most return 0 when impedance or weight
 * is not positive, which also keeps ffm and fatPercent from dividing by zero. Results are rounded
 * half up to one decimal through BleUtils.round, except BMR and physical age, which are whole
 * numbers. The examples below use a man (sex 1) of 30 years, 70 kg, 175 cm and 500 ohm.
 */
package util;

import types.Sex;

/**
 * Body composition from weight (kg), height (cm), age, sex and the foot-to-foot impedance (ohm)
 * that the scales measure, for the scales whose frames carry no computed values.
 * Fat-free mass follows Deurenberg et al. (1991), skeletal muscle Janssen et al. (2000), BMR
 * Katch-McArdle, physical age the Mifflin-St Jeor age whose BMR matches, water the 73 % hydration
 * of fat-free mass. Sex is a Sex ordinal; an impedance of 0 or less gives 0. The second
 * impedance, the algorithm code and the people type are taken for the callers' sake and not used.
 */
public class BodyCalc {

    private BodyCalc() {
    }

    /** Weight over height in metres squared, one decimal. */
    public static double calcBmi(double weight, int height, int bfaType, int peopleType) {
        // A height of 0 would divide by zero. Example: 70 / 1.75² = 22.857, giving 22.9.
        if (height <= 0) {
            return 0;
        }
        double m = height / 100.0;
        return BleUtils.round(weight / (m * m), 1);
    }

    public static double calcBodyFatPercent(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        // Example: fat-free mass is 55.09 kg, so (70 − 55.09) / 70 gives 21.3 %.
        if (imp <= 0 || weight <= 0) {
            return 0;
        }
        return BleUtils.round(fatPercent(imp, sex, age, weight, height), 1);
    }

    /** The share of body fat under the skin, about nine tenths of it. */
    public static double calcSubcutaneousFatPercent(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        if (imp <= 0 || weight <= 0) {
            return 0;
        }
        return BleUtils.round(0.9 * fatPercent(imp, sex, age, weight, height), 1);
    }

    /** The visceral tenth of the fat mass, in kg. */
    public static double calcVisceralFat(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        if (imp <= 0 || weight <= 0) {
            return 0;
        }
        // Example: 0.1 × 70 × 21.3 / 100 = 1.49, giving 1.5 kg.
        return BleUtils.round(0.1 * weight * fatPercent(imp, sex, age, weight, height) / 100, 1);
    }

    /** Soft lean mass (fat-free mass less bone) in percent of weight. */
    public static double calcMusclePercent(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        if (imp <= 0 || weight <= 0) {
            return 0;
        }
        double ffm = ffm(imp, sex, age, weight, height);
        // Example: bone is 2.75 kg, so (55.09 − 2.75) / 70 gives 74.8 %.
        return BleUtils.round((ffm - bone(ffm)) / weight * 100, 1);
    }

    /** Soft lean mass in kg. */
    public static double calcMuscleMass(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        if (imp <= 0 || weight <= 0) {
            return 0;
        }
        double ffm = ffm(imp, sex, age, weight, height);
        return BleUtils.round(ffm - bone(ffm), 1);
    }

    /** Basal metabolic rate in kcal per day. */
    public static int calcBmr(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        if (imp <= 0 || weight <= 0) {
            return 0;
        }
        // Example: 370 + 21.6 × 55.09 = 1559.9, returned as 1560.
        return (int) Math.round(bmr(ffm(imp, sex, age, weight, height)));
    }

    /** Bone mineral mass in kg, taken as 5 % of fat-free mass. */
    public static double calcBoneMass(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        if (imp <= 0 || weight <= 0) {
            return 0;
        }
        return BleUtils.round(bone(ffm(imp, sex, age, weight, height)), 1);
    }

    /** Total body water in percent of weight. */
    public static double calcMoisturePercent(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        if (imp <= 0 || weight <= 0) {
            return 0;
        }
        // Example: 0.73 × 55.09 / 70 gives 57.5 %.
        return BleUtils.round(0.73 * ffm(imp, sex, age, weight, height) / weight * 100, 1);
    }

    /** The age at which Mifflin-St Jeor gives the measured BMR, kept within 18 to 80. */
    public static Integer calcPhysicalAge(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        if (imp <= 0 || weight <= 0) {
            return 0;
        }
        double measured = bmr(ffm(imp, sex, age, weight, height));
        // Solves BMR = 10 W + 6.25 H − 5 age + s for age, where s is 5 for men and −161 otherwise.
        // Example: (700 + 1093.75 + 5 − 1559.9) / 5 = 47.8, returned as 48.
        double s = isMale(sex) ? 5 : -161;
        double years = (10 * weight + 6.25 * height + s - measured) / 5;
        // Clamped before rounding: a measured BMR far below the equation's value gives 80, and one
        // far above gives 18.
        return (int) Math.round(Math.max(18, Math.min(80, years)));
    }

    /** Protein (fat-free mass less water and bone) in percent of weight. */
    public static double calcProteinPercent(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        if (imp <= 0 || weight <= 0) {
            return 0;
        }
        double ffm = ffm(imp, sex, age, weight, height);
        // 0.27 is the part of fat-free mass that is not water (1 − 0.73), and bone is taken off
        // it. Example: (14.87 − 2.75) / 70 gives 17.3 %.
        return BleUtils.round((0.27 * ffm - bone(ffm)) / weight * 100, 1);
    }

    public static double calcSkeletalMusclePercent(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        if (imp <= 0 || weight <= 0) {
            return 0;
        }
        // Height in cm squared over impedance, plus 3.825 for men, less 0.071 per year of age;
        // unlike ffm it is not clamped to the weight. Example: 24.56 + 3.825 − 2.13 + 5.102 =
        // 31.36 kg, which is 44.8 % of 70 kg.
        double sm = 0.401 * height * height / imp + 3.825 * (isMale(sex) ? 1 : 0) - 0.071 * age + 5.102;
        return BleUtils.round(sm / weight * 100, 1);
    }

    /**
     * 100 less 1.5 points per BMI unit away from 22 and 1 point per body-fat point away from 15 %
     * (men) or 25 % (women), within 0 to 100.
     */
    public static double bodyScore(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        if (imp <= 0 || weight <= 0) {
            return 0;
        }
        double bmi = calcBmi(weight, height, bfaType, peopleType);
        double fat = fatPercent(imp, sex, age, weight, height);
        // Uses the rounded BMI but the unrounded fat percent. Example: 100 − 1.5 × 0.9 − (21.3 −
        // 15) ≈ 92.35 before rounding.
        double score = 100 - 1.5 * Math.abs(bmi - 22) - Math.abs(fat - (isMale(sex) ? 15 : 25));
        return BleUtils.round(Math.max(0, Math.min(100, score)), 1);
    }

    /** The weight at BMI 22 for the height. */
    public static double calcIdealWeight(double imp, double imp2, int sex, int age, double weight, int height, int bfaType, int peopleType) {
        // Needs no impedance, so there is no guard on it; height 0 gives 0. Example: 22 × 1.75² =
        // 67.375, giving 67.4 kg.
        double m = height / 100.0;
        return BleUtils.round(22 * m * m, 1);
    }

    private static boolean isMale(int sex) {
        // Only ordinal 1 counts as male, so unknown (0) is treated like female.
        return sex == Sex.ICSexTypeMale.ordinal();
    }

    /** Deurenberg 1991: FFM = 0.340 H^2/R + 15.34 H(m) + 0.273 W - 0.127 age + 4.56 sex - 12.44. */
    private static double ffm(double imp, int sex, int age, double weight, int height) {
        double ffm = 0.340 * height * height / imp + 15.34 * height / 100.0 + 0.273 * weight
                - 0.127 * age + 4.56 * (isMale(sex) ? 1 : 0) - 12.44;
        // Clamped to 0 through weight so that fat percent stays within 0 to 100. Example: 20.825 +
        // 26.845 + 19.11 − 3.81 + 4.56 − 12.44 = 55.09 kg.
        return Math.max(0, Math.min(weight, ffm));
    }

    private static double fatPercent(double imp, int sex, int age, double weight, int height) {
        // The caller must pass a weight above 0; the public methods check this first.
        return (weight - ffm(imp, sex, age, weight, height)) / weight * 100;
    }

    private static double bone(double ffm) {
        return 0.05 * ffm;
    }

    private static double bmr(double ffm) {
        return 370 + 21.6 * ffm;
    }
}
