/*
 * Holds one user's profile as public mutable fields that callers set directly. The defaults
 * describe a male user with ICPeopleTypeNormal, age and height 0, the default body-fat algorithm
 * from BleUtils and the first unit of each kind. clone gives callers a separate copy they can
 * change.
 */
package user;

import api.ScaleUnit;
import bodyfat.PeopleType;
import constants.MeasureMode;
import constants.RulerUnit;
import types.BfaType;
import types.Sex;
import types.WeightUnit;
import util.BleUtils;

/**
 * The user profile the SDK measures for: body data for the body-fat formulas and the units the
 * devices show.
 */
public class UserInfo implements Cloneable {
    public long userId;
    public int userIndex;
    public Integer age = 0;
    public Integer height = 0;
    public double weight;
    public double targetWeight;
    public int weightType;
    public Sex sex = Sex.ICSexTypeMale;
    public PeopleType peopleType = PeopleType.ICPeopleTypeNormal;
    public BfaType bfaType = BleUtils.getDefaultBfaType();
    /**
     * values()[0] is ICWeightUnitKg, code 0.
     */
    public WeightUnit weightUnit = WeightUnit.values()[0];
    public RulerUnit rulerUnit = RulerUnit.ICRulerUnitCM;
    public MeasureMode rulerMode = MeasureMode.ICRulerMeasureModeLength;
    public ScaleUnit kitchenScaleUnit = ScaleUnit.ICKitchenScaleUnitG;
    public boolean funOpenImp;
    public boolean funOpenBalance;
    public boolean funOpenHr;
    public boolean funOpenGravity;

    /**
     * super.clone copies each field. Integer and the Sex, BfaType and WeightUnit fields hold
     * immutable values, so changing a field on the copy leaves the original as it was. The catch
     * cannot fire because the class implements Cloneable.
     */
    @Override
    public UserInfo clone() {
        try {
            return (UserInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Leaves out userId, targetWeight, weightType, rulerMode, kitchenScaleUnit and the funOpen
     * flags.
     */
    @Override
    public String toString() {
        return "UserInfo{index=" + userIndex + ", age=" + age + ", height=" + height + ", weight=" + weight
                + ", sex=" + sex + ", peopleType=" + peopleType + ", bfaType=" + bfaType
                + ", weightUnit=" + weightUnit + ", rulerUnit=" + rulerUnit + "}";
    }
}
