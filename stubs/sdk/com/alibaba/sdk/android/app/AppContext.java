// Stand-in for the vendor sign-in SDK's app context: a registry of services by type.
package com.alibaba.sdk.android.app;

import com.alibaba.sdk.android.registry.ServiceRegistration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppContext {

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    /**
     * A later registration of the same type replaces the earlier one.
     */
    public ServiceRegistration registerService(Class<?>[] types, Object service,
                                               Map<String, String> properties) {
        for (Class<?> type : types) {
            services.put(type, service);
        }
        return new ServiceRegistration(types, service);
    }

    /**
     * Removes each type of the registration that still maps to its service.
     */
    public void unregisterService(ServiceRegistration registration) {
        for (Class<?> type : registration.getTypes()) {
            services.remove(type, registration.getService());
        }
    }

    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }
}
