/*
 * A device's identity is its MAC alone: equals and hashCode use only mac, so two objects with the
 * same address, or both with null, act as the same key in sets and maps.
 */
package model;

/**
 * A device the caller adds, removes or gets callbacks for, known by its MAC.
 */
public class ClientContext {
    public String mac;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClientContext)) {
            return false;
        }
        String other = ((ClientContext) o).mac;
        // The comparison is case-sensitive, so one MAC written in different letter case counts as
        // two devices.
        return mac == null ? other == null : mac.equals(other);
    }

    @Override
    public int hashCode() {
        return mac == null ? 0 : mac.hashCode();
    }

    @Override
    public String toString() {
        return "ClientContext{mac=" + mac + "}";
    }
}
