package com.dortaria.diffusion.logs.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class I18nUtilsTest {

    @Test
    void keyIsFormattedWithItsArguments() {
        assertEquals(
            "Server stopping, reason: upgrade, requested by: admin",
            I18nUtils.formatMessage("DIFFUSION_STOPPING", "upgrade", "admin").getText());
    }

    @Test
    void textThatIsNoKeyIsFormattedAsGiven() {
        assertEquals("Can't transition from A -> B", I18nUtils.formatMessage("Can't transition from {} -> {}", "A", "B").getText());
    }
}
