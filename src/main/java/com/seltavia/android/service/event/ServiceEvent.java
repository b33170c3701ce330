package com.seltavia.android.service.event;

import com.seltavia.android.service.AppService;

/**
 * An event raised by the AppService, it carries the service that raised it
 */
public class ServiceEvent {

    private final AppService payload;

    public ServiceEvent(AppService source) {
        this.payload = source;
    }

    public AppService getPayload() {
        return payload;
    }
}
