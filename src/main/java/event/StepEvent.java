/*
 * The data is held as a plain Object, so receivers cast it themselves.
 */
package event;

import types.MeasureStep;

/**
 * One step of a measurement and its data, uploaded by a worker as UploadDataEx.
 */
public class StepEvent {
    public MeasureStep step;
    public Object data;
}
