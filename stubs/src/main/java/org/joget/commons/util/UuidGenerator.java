// Stands in for the Joget platform: random UUIDs for record ids.
package org.joget.commons.util;

import java.util.UUID;

public final class UuidGenerator {

    private static final UuidGenerator INSTANCE = new UuidGenerator();

    private UuidGenerator() {
    }

    public static UuidGenerator getInstance() {
        return INSTANCE;
    }

    public String getUuid() {
        return UUID.randomUUID().toString();
    }
}
