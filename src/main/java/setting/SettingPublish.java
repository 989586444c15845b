/*
 * Carries one setting on the bus: code names the setting, device the target and data the value,
 * while requestId ties it to the SettingRequest that answers it.
 */
package setting;

import bus.BusEvent;
import model.ClientContext;

/**
 * A setting for one device (unit, user info, ruler or rope mode, kitchen scale command), answered
 * by a SettingRequest with the same requestId.
 */
public class SettingPublish extends BusEvent {

    public enum SettingCode {
        ICSettingPublishCodeSetUserInfo,
        ICSettingPublishCodeSetScaleUnit,
        ICSettingPublishCodeSetRulerUnit,
        ICSettingPublishCodeSetRulerMode,
        ICSettingPublishCodeSetRulerBodyPartsType,
        ICSettingPublishCodeSetSkipMode,
        ICSettingPublishCodeSetSkipStop,
        ICSettingPublishCodeSetKitchenScaleUnit,
        ICSettingPublishCodeSetKitchenScaleTareWeight,
        ICSettingPublishCodeSetKitchenScalePowerOff,
        ICSettingPublishCodeSetKitchenScaleWeight,
        ICSettingPublishCodeSetKitchenScaleCMD,
    }

    /**
     * Boxed, so compare it with the answer's requestId using equals; == compares references
     * outside the small Integer cache.
     */
    public Integer requestId;
    public SettingCode code;
    public ClientContext device;
    public Object data;
}
