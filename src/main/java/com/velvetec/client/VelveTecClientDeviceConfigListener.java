package com.velvetec.client;

import java.util.Set;

public interface VelveTecClientDeviceConfigListener {
    /**
     * Called during a geolocation when location services are off. True goes on with the services
     * that are on; false fails the geolocation.
     */
    boolean onLocationServicesDisabled(Set<IVelveTecClient.LocationServiceType> locationServiceTypes);
}
