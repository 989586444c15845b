// Stand-in for the body-fat algorithm library (not served here): plain published formulas.
package com.icomon.icbodyfatalgorithms;

import bodyfat.BodyFatInput;
import bodyfat.BodyFatResult;
import bodyfat.GenderType;

/**
 * Body composition from weight, height, age, sex and impedance. Fat-free mass from impedance by
 * Sun et al. (2003), or without impedance body fat from BMI by Deurenberg et al. (1991); skeletal
 * muscle by Janssen et al. (2000); BMR by Mifflin-St Jeor; body water as 73.2% of fat-free mass.
 */
public class ICBodyFatAlgorithms {

    // Shares of trunk, left arm, right arm, left leg, right leg in whole-body fat, muscle and bone.
    private static final double[] FAT = {0.50, 0.06, 0.06, 0.19, 0.19};
    private static final double[] MUSCLE = {0.46, 0.06, 0.06, 0.21, 0.21};
    private static final double[] BONE = {0.36, 0.08, 0.08, 0.24, 0.24};

    public static BodyFatResult a(BodyFatInput in) {
        BodyFatResult r = new BodyFatResult();
        double w = in.weight;
        double h = in.height;
        if (w <= 0 || h <= 0) {
            return r;
        }
        int male = in.gender == GenderType.Male ? 1 : 0;
        double m = h / 100;
        double bmi = w / (m * m);
        double[] seg = {in.adc0, in.adc1, in.adc2, in.adc3, in.adc4};
        boolean segments = seg[0] > 0 && seg[1] > 0 && seg[2] > 0 && seg[3] > 0 && seg[4] > 0;
        // Hand to foot: one arm, the trunk and one leg. A single impedance comes in adc0, or in adc4 (A4 scales).
        double z = segments ? seg[0] + (seg[1] + seg[2]) / 2 + (seg[3] + seg[4]) / 2 : in.adc0 > 0 ? in.adc0 : in.adc4;
        double ffm;
        double muscle;
        if (z > 0) {
            double index = h * h / z;
            ffm = male == 1 ? -10.68 + 0.65 * index + 0.26 * w + 0.02 * z : -9.53 + 0.69 * index + 0.17 * w + 0.02 * z;
            ffm = Math.min(ffm, w);
            muscle = 0.401 * index + 3.825 * male - 0.071 * in.age + 5.102;
        } else {
            ffm = w * (1 - (1.2 * bmi + 0.23 * in.age - 10.8 * male - 5.4) / 100);
            muscle = ffm / 2;
        }
        double fatPct = (w - ffm) / w * 100;
        double fatMass = w - ffm;
        double bone = 0.055 * ffm;
        double water = 0.732 * ffm;
        double visceral = fatMass * (male == 1 ? 0.2 : 0.1);
        double refFat = male == 1 ? 15 : 25;
        double refMuscle = male == 1 ? 40 : 30;

        r.bmi = round(bmi);
        r.idealWeight = round(22 * m * m);
        r.level = bmi < 18.5 ? 0 : bmi < 25 ? 1 : bmi < 30 ? 2 : 3;
        r.bodyFatPercent = round(fatPct);
        r.fatMass = round(fatMass);
        r.leanMass = round(ffm);
        r.boneMass = round(bone);
        r.moisturePercent = round(water / w * 100);
        r.proteinPercent = round((ffm - water - bone) / w * 100);
        r.musclePercent = round((ffm - bone) / w * 100);
        r.skeletalMusclePercent = round(muscle / w * 100);
        r.visceralFat = round(visceral);
        r.subcutaneousFatPercent = round((fatMass - visceral) / w * 100);
        r.bmr = (int) Math.round(10 * w + 6.25 * h - 5 * in.age + (male == 1 ? 5 : -161));
        r.physicalAge = (int) Math.max(1, Math.round(in.age + (fatPct - refFat) / 2));
        r.bodyScore = round(Math.max(0, Math.min(100, 100 - 2 * Math.abs(bmi - 22) - Math.abs(fatPct - refFat))));
        int fatClass = fatPct < refFat - 5 ? 0 : fatPct <= refFat + 5 ? 1 : 2;
        double musclePct = muscle / w * 100;
        int muscleClass = musclePct < refMuscle - 5 ? 0 : musclePct <= refMuscle + 5 ? 1 : 2;
        r.bodyType = fatClass * 3 + muscleClass + 1;
        if (segments) {
            double[] fat = new double[5];
            double[] lean = new double[5];
            double[] bones = new double[5];
            for (int i = 0; i < 5; i++) {
                // A limb with lower impedance than its pair holds more of the pair's muscle.
                double pair = i == 0 ? seg[0] : (seg[i] + seg[i % 2 == 1 ? i + 1 : i - 1]) / 2;
                fat[i] = round(fatMass * FAT[i]);
                lean[i] = round(muscle * MUSCLE[i] * pair / seg[i]);
                bones[i] = round(bone * BONE[i]);
            }
            r.trunkImp = seg[0];
            r.leftArmImp = seg[1];
            r.rightArmImp = seg[2];
            r.leftLegImp = seg[3];
            r.rightLegImp = seg[4];
            r.trunkFat = fat[0];
            r.leftArmFat = fat[1];
            r.rightArmFat = fat[2];
            r.leftLegFat = fat[3];
            r.rightLegFat = fat[4];
            r.trunkMuscle = lean[0];
            r.leftArmMuscle = lean[1];
            r.rightArmMuscle = lean[2];
            r.leftLegMuscle = lean[3];
            r.rightLegMuscle = lean[4];
            r.trunkBone = bones[0];
            r.leftArmBone = bones[1];
            r.rightArmBone = bones[2];
            r.leftLegBone = bones[3];
            r.rightLegBone = bones[4];
        }
        return r;
    }

    private static double round(double v) {
        return Math.round(v * 10) / 10.0;
    }
}
