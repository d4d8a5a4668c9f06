package com.OBVANIA.Bluetooth.Utils;

import org.junit.Test;

public class DateUtilTest {
    @Test(expected = RuntimeException.class)
    public void toDataThrowsUncheckedOnAMismatch() {
        DateUtil.ToData("2024/01/02 03:04:05", "yyyy-MM-dd HH:mm:ss");
    }
}
