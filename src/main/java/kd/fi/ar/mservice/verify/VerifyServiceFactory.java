package kd.fi.ar.mservice.verify;

import kd.fi.arapcommon.service.AbstractVerifyTemplate;

public class VerifyServiceFactory {

    /**
     * The service that verifies and unverifies records of the given relation. Every relation is
     * undone the same way (the template's), so one plain service serves them all.
     */
    public static AbstractVerifyTemplate getService(String relation) {
        return new AbstractVerifyTemplate() {
        };
    }
}
