/*
 * Holds a list of service UUID strings; the list starts out null.
 */
package data;

import java.util.List;

public class ServiceData {
    public List<String> services;
}
