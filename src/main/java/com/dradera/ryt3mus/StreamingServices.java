/*
 * Finds a streaming service by its numeric id by scanning the extractor library's list of all
 * services.
 */
package com.dradera.ryt3mus;

import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

class StreamingServices {
    static StreamingService getService(int serviceId) throws ExtractionException {
        for (StreamingService service : ServiceList.all()) {
            if (service.getServiceId() == serviceId) return service;
        }
        // An unknown id throws instead of returning null, so callers get a service or an
        // exception.
        throw new ExtractionException("No service with id " + serviceId);
    }
}
