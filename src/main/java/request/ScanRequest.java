/*
 * Holds a service UUID list and an insertion-ordered map from service to characteristic UUIDs,
 * both starting empty rather than null.
 */
package request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scan and discovery request: the service UUIDs that filter a scan, or the service whose
 * characteristics are to be discovered.
 */
public class ScanRequest extends BaseRequest {

    public enum ScanType {
        ICBlePScanTypeScanDevice,
    }

    public ScanType scanType;
    private List<String> serviceUuids = new ArrayList<>();
    private Map<String, List<String>> characteristicMap = new LinkedHashMap<>();

    /**
     * Stores the given list itself; passing null makes getServiceUuids return null.
     */
    public void setDeviceList(List<String> serviceUuids) {
        this.serviceUuids = serviceUuids;
    }

    public List<String> getServiceUuids() {
        return serviceUuids;
    }

    /**
     * Putting a service again replaces its list but keeps its first position in iteration order.
     */
    public void setServiceCharacteristics(String serviceUuid, List<String> characteristicUuids) {
        characteristicMap.put(serviceUuid, characteristicUuids);
    }

    public Map<String, List<String>> getCharacteristicMap() {
        return characteristicMap;
    }
}
