/*
 * Builds characteristic UUIDs from one fixed pattern and each type's Code.
 */
package com.OBVANIA.Bluetooth.Temperature.Model;

import java.util.UUID;

/** UUIDs of the logger's service and characteristics (see CharacteristicType). */
public class CharacteristicHandle {
    public static final UUID ServiceUUID = UUID.fromString("27763b10-999c-4d6a-9fc4-c7272be10900");

    public CharacteristicHandle() {
    }

    public UUID GetCharacteristicUUID(CharacteristicType t) {
        // Code is formatted as two lowercase hex digits, so Token, Code 0x13, gives
        // 27763b13-999c-4d6a-9fc4-c7272be10900.
        return UUID.fromString(String.format("27763b%02x-999c-4d6a-9fc4-c7272be10900", t.Code));
    }
}
