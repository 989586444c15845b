/*
 * init only calls TaskRunner.getInstance and then CacheStore.getInstance, dropping the results, so
 * it belongs after AppContext holds the context.
 */
package core;

import util.CacheStore;
import util.TaskRunner;

/**
 * Brings up the core services that the device centre and BleHandler use: the task runner and the
 * cache store over the context that the facade has just stored in AppContext.
 */
public class CoreModule {

    private CoreModule() {
    }

    public static void init() {
        TaskRunner.getInstance();
        CacheStore.getInstance();
    }
}
