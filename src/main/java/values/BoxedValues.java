/*
 * Mutable holder for one nullable Float, one Long and one Integer. Each field starts as null and
 * is read or replaced only through its plain getter and setter, with no checks.
 */
package values;

public class BoxedValues {

    private Float floatValue;
    private Long longValue;
    private Integer integerValue;

    public Float getFloatValue() { return floatValue; }
    public Long getLongValue() { return longValue; }
    public Integer getIntegerValue() { return integerValue; }

    public void setFloatValue(Float floatValue) { this.floatValue = floatValue; }

    public void setLongValue(Long longValue) { this.longValue = longValue; }

    public void setIntegerValue(Integer integerValue) { this.integerValue = integerValue; }
}
