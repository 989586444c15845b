/*
 * Collects the user's weight, height, gender and age, the scale's impedances in whole-body or
 * five-segment form, and the formula group and people type that the body-fat calculation takes.
 */
package bodyfat;

import java.util.List;

/**
 * What the body-fat algorithm computes from. adc0..adc4 are impedances in ohms: adc0 alone is a
 * whole-body reading; all five set are the segments trunk, left arm, right arm, left leg, right leg.
 */
public class BodyFatInput {
    /** Weight in kg. */
    public double weight;
    /** Height in cm. */
    public double height;
    public GenderType gender;
    public int age;
    public double adc0;
    public double adc1;
    public double adc2;
    public double adc3;
    public double adc4;
    /** The impedances as the scale's worker lists them. */
    public List<Double> impedances;
    public AgeGroup ageGroup;
    public PeopleType peopleType;
}
