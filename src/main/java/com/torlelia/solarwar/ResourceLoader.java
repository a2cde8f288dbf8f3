/*
 * Looks up resources relative to the Game class, first under the mod prefix and then at the plain
 * absolute path, the second try made only when a raw mod setting is present. Stream and URL
 * lookups follow this same order and return null when neither path matches.
 */
package com.torlelia.solarwar;

import java.io.InputStream;
import java.net.URL;

public class ResourceLoader {
    private ResourceLoader() {
    }

    public static InputStream getResourceAsStream(String resPath) {
        InputStream result = getSingleResourceAsStream(SystemSettings.getModPrefix() + resPath);
        if (result == null && SystemSettings.getModRaw() != null) {
            result = getSingleResourceAsStream("/" + resPath);
        }
        return result;
    }

    private static InputStream getSingleResourceAsStream(String fullResPath) {
        return Game.class.getResourceAsStream(fullResPath);
    }

    public static URL getResource(String resPath) {
        URL result = getSingleResource(SystemSettings.getModPrefix() + resPath);
        if (result == null && SystemSettings.getModRaw() != null) {
            result = getSingleResource("/" + resPath);
        }
        return result;
    }

    private static URL getSingleResource(String fullResPath) {
        return Game.class.getResource(fullResPath);
    }

}
