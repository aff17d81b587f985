/*
 * Counts failed logins per username under the instance lock. UserManager increments a count on a
 * failed login, erases it on success or unlock, and calls check to decide whether the count is
 * still under its limit. Keys are exact strings, so names that differ only in case are tracked
 * separately.
 */
package com.belbeno.nexpose.usermanage;

import com.belbeno.contracts.Contracts;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A thread safe score board of usernames and the number of times authentication has occurred without a successfully
 * authentication.
 *
 */
public final class LockoutScoreBoard {
    /**
     * Only names with at least one recorded failure are present, and a missing name counts as
     * zero.
     */
    private HashMap<String, Integer> m_scoreBoard;

    LockoutScoreBoard() {
        m_scoreBoard = new HashMap<>();
    }
    
    public synchronized void erase(String username) {
        if (null == username || "".equalsIgnoreCase(username)) {
            return;
        }
        m_scoreBoard.remove(username);
    }
    
    public synchronized Set<String> getAccounts() {
        return Contracts.nonNullImmutableSet(m_scoreBoard.keySet());
    }

    public synchronized int getAccountFailures(String username) {
        if (null == username || "".equalsIgnoreCase(username)) {
            return 0;
        }
        Integer num = m_scoreBoard.get(username);
        if (null == num) {
            return 0;
        }
        return num;
    }
    
    /**
     * Builds a new set of names whose count is at least limit. With limit 0 every tracked name
     * qualifies, which is how UserManager lists all accounts with failures.
     */
    public synchronized Set<String> listLockedOutAccounts(int limit) {
        Set<String> set = new HashSet<String>(m_scoreBoard.size());
        for (String key : m_scoreBoard.keySet()) {
            Integer failedLoginCount = m_scoreBoard.get(key);
            if(failedLoginCount >= limit){
                set.add(key);
            }
        }
        return set;
    }

    /**
     * True means the user may still try. For limit 4, counts 0 to 3 pass and 4 fails. A null or
     * empty name, or a limit of zero or less, returns false.
     */
    public synchronized boolean check(String username,int limit) {
        if (null == username || "".equalsIgnoreCase(username)) {
            return false;
        }
        if (limit <= 0) {
            return false;
        }
        
        Integer num = m_scoreBoard.get(username);
        if (null == num) {
            return true;
        }
        if (num <= 0) {
            return true;
        }
        return (num < limit);
    }
    
    public synchronized void increment(String username) {
        if (null == username || "".equalsIgnoreCase(username)) {
            return;
        }
        Integer num = m_scoreBoard.get(username);
        if (null == num) {
            num = new Integer(1);
            m_scoreBoard.put(username,num);
            return;
        }
        int value = num;
        value++;
        m_scoreBoard.put(username,new Integer(value));
    }

}
