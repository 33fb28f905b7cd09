// Stand-in for the vendor sign-in SDK's service registration: what registerService returns and
// unregisterService takes back.
package com.alibaba.sdk.android.registry;

public final class ServiceRegistration {

    private final Class<?>[] types;
    private final Object service;

    public ServiceRegistration(Class<?>[] types, Object service) {
        this.types = types.clone();
        this.service = service;
    }

    public Class<?>[] getTypes() {
        return types.clone();
    }

    public Object getService() {
        return service;
    }
}
