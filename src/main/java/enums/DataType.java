package enums;

/**
 * Kind of value given to the listener's onReceiveDataType.
 */
public enum DataType {
}
