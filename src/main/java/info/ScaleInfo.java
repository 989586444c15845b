/*
 * Adds a body-fat scale's features to the device information strings: kg and lb divisions, support
 * and function-open flags, supported units, electrode, frequency and impedance counts, battery
 * type and two algorithm types.
 */
package info;

import model.DeviceInfo;
import types.BfaType;

/**
 * The features and device information a body-fat scale reports about itself.
 */
public class ScaleInfo extends DeviceInfo {
    public int kgDivision;
    public int lbDivision;
    public boolean supportHr;
    public boolean supportBalance;
    public boolean supportGravity;
    public boolean supportOta;
    public boolean supportOffline;
    public boolean supportUserInfo;
    public boolean supportPole;
    public int calcType;
    public int userCountMax;
    public boolean unitSupportKg;
    public boolean unitSupportLb;
    public boolean unitSupportSt;
    public boolean unitSupportJin;
    public int pole;
    public int freqCount;
    public int impCount;
    public int impPrecision;
    public boolean funOpenImp;
    public boolean funOpenBalance;
    public boolean funOpenGravity;
    public boolean funOpenHr;
    public int batteryType;
    public BfaType algType;
    public BfaType algType2;
    public int impProperty;

    @Override
    public ScaleInfo clone() {
        // The cast holds because the inherited clone uses super.clone, which keeps the runtime
        // class; the added fields are copied as they are.
        return (ScaleInfo) super.clone();
    }
}
