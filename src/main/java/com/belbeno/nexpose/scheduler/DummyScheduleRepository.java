/*
 * Records scheduling requests in memory under a group and value key. Each entry is either a
 * payload or a job name string, and entries can be queried by exact class or by job name. The
 * storage is a static synchronized list multimap, so every instance shares it, and clearRequest
 * empties it for all of them.
 */
package com.belbeno.nexpose.scheduler;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.Collection;
import java.util.stream.Collectors;

public class DummyScheduleRepository {

    /**
     * An ArrayListMultimap keeps duplicate entries and their insertion order for each key.
     */
    private static Multimap<RequestKey, Object> ms_requests =  Multimaps.synchronizedListMultimap((ListMultimap<RequestKey, Object>) ArrayListMultimap.<RequestKey,Object>create());

    public void storeRequest(String group, String value, ScanJobPayload request) {
        ms_requests.put(new RequestKey(group, value), request);
    }

    public void clearRequest() {
        ms_requests.clear();
    }

    public void storeRequest(String group, String value, String jobName) {
        ms_requests.put(new RequestKey(group, value), jobName);
    }

    /**
     * Compares the exact runtime class, so subclasses do not match. For example, a
     * BlackoutJobPayload is not returned when ScanJobPayload.class is asked for.
     */
    public Collection<Object> getRequests(String group, String value, Class<?> theClass) {
        return ms_requests.get(new RequestKey(group, value)).stream()
                .filter(o -> o.getClass() == theClass)
                .collect(Collectors.toList());
    }

    /**
     * Matches only stored entries equal to the given string, so payload entries never appear in
     * this result.
     */
    public Collection<Object> getRequests(String group, String value, String jobName) {
        return ms_requests.get(new RequestKey(group, value)).stream()
                .filter(o -> o.equals(jobName))
                .collect(Collectors.toList());
    }

    public class RequestKey {
        String m_group;
        private String m_value;

        RequestKey(String group, String name) {
            m_group = group;
            m_value = name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) { return true; }
            if (o == null || getClass() != o.getClass()) { return false; }

            RequestKey that = (RequestKey) o;

            if (m_value != null ? !m_value.equals(that.m_value) : that.m_value != null) { return false; }
            // When either key's group is "UNKNOWN", equality compares only the value.
            if (typeIsKnown() && that.typeIsKnown() && (m_group != null ? !m_group.equals(that.m_group) : that.m_group != null)) {
                return false;
            }

            return true;
        }

        /**
         * The hash uses only the value because equals can ignore the group. Keys ("UNKNOWN", "x")
         * and ("g", "x") are equal, so both must hash to "x".hashCode().
         */
        @Override
        public int hashCode() {
            return m_value != null ? m_value.hashCode() : 0;
        }

        private boolean typeIsKnown() {
            return !"UNKNOWN".equals(m_group);
        }

    }
}
