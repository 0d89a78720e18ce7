/*
 * Checks that genAES gives the same result for the same secret and a different one for another
 * secret, and that it returns exactly 32 lowercase hex characters.
 */
package com.dalverix.geinv.kms.dist;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * GenKeyUtil 金鑰產生測試
 */

class GenKeyUtilTest {

    @Test
    void sameSecretGivesSameHexKey() throws Exception {
        GenKeyUtil util = new GenKeyUtil();
        String key = util.genAES("secret");
        assertEquals(key, util.genAES("secret"));
        assertNotEquals(key, util.genAES("other"));
        assertTrue(key.matches("[0-9a-f]{32}"), key);
    }
}
