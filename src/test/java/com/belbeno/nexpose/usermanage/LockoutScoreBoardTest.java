package com.belbeno.nexpose.usermanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Account lockout: failed logins counted per user lock the account at the limit, until erased.
 */
class LockoutScoreBoardTest {

    @Test
    void locksAccountAtLimitAndUnlocksOnErase() {
        LockoutScoreBoard board = new LockoutScoreBoard();
        for (int i = 0; i < 3; i++) {
            board.increment("alice");
        }
        board.increment("bob");
        assertTrue(board.check("alice", 4));
        board.increment("alice");
        assertFalse(board.check("alice", 4));
        assertEquals(Collections.singleton("alice"), board.listLockedOutAccounts(4));
        board.erase("alice");
        assertTrue(board.check("alice", 4));
        assertEquals(Collections.singleton("bob"), board.getAccounts());
    }

    @Test
    void refusesBlankNamesAndNonPositiveLimits() {
        LockoutScoreBoard board = new LockoutScoreBoard();
        board.increment("");
        board.increment(null);
        assertTrue(board.getAccounts().isEmpty());
        assertFalse(board.check("", 4));
        assertFalse(board.check("carol", 0));
    }
}
