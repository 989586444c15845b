/*
 * Status values that a firmware upgrade reports along with its percent.
 */
package api;

/**
 * Progress of a firmware upgrade, reported with its percent.
 */
public enum UpgradeStatus {
    ICUpgradeStatusSuccess,
    ICUpgradeStatusUpgrading,
    ICUpgradeStatusFailFileInvalid
}
