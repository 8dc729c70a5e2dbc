package com.obravia.android.services;

import java.util.HashMap;

/**
 * Holds one service per type; the application registers them at start and callers fetch them with
 * get().
 */
public class ServiceProvider {

	private static final HashMap<Class<? extends IService>, IService>	sServices	= new HashMap<Class<? extends IService>, IService>();

	private ServiceProvider() {
	}

	/**
	 * Registering a type again replaces the earlier service.
	 */
	public static synchronized <T extends IService> void register(Class<T> serviceClass, T service) {
		sServices.put(serviceClass, service);
	}

	/**
	 * Returns null when nothing was registered for the type.
	 */
	public static synchronized <T extends IService> T get(Class<T> serviceClass) {
		return serviceClass.cast(sServices.get(serviceClass));
	}
}
