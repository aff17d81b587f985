/*
 * Static helpers that turn raw request strings into search criteria: full-text criteria from a
 * phrase and an all-words flag, and a date-added filter from two optional day strings.
 */
package com.belbeno.nexpose.nsc.controller;

import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.nexpose.datastore.filter.DateAddedFilterCondition;
import com.belbeno.nexpose.datastore.filter.FilterCriteria;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class SearchUtils {


    /**
     * For example, allWords "1" with an empty phrase is not null here, so it goes on to
     * parseCriteria and gives an empty FTSearchCriteria.
     */
    public static FTSearchCriteria parseSearch(String allWords, String phrase) {
        // Null is returned only when both allWords and the phrase are missing or empty.
        if((allWords == null || allWords.isEmpty()) && (phrase == null || phrase.isEmpty())) {
            return null;
        }
        return parseCriteria(phrase, allWords);
    }

    public static FilterCriteria parseDateCriteria(final String dateAddedAfter,
                                                   final String dateAddedBefore) throws ParseException {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; days are read
        // in the default time zone.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // -1 marks a missing bound: only dateAddedAfter given gives a condition of (that day's
        // millis, -1). Text that does not fit the pattern throws ParseException.
        long startDate = -1;
        long endDate = -1;

        if(dateAddedAfter != null) {
            startDate = sdf.parse(dateAddedAfter).getTime();
        }
        if(dateAddedBefore != null) {
            endDate = sdf.parse(dateAddedBefore).getTime();
        }

        FilterCriteria mFilterCriteria = new FilterCriteria();
        mFilterCriteria.add(new DateAddedFilterCondition(startDate,endDate));

        return mFilterCriteria;
    }

    private static FTSearchCriteria parseCriteria(final String phrase, final String allWords){
        Boolean isAllWords;
        // An empty phrase gives criteria with no text, even when allWords is set.
        if(phrase == null || phrase.isEmpty()) {
            return new FTSearchCriteria();
        }
        (isAllWords) = "1".equals(allWords) ||
                Boolean.valueOf(allWords);
        // isAllWords is true only for "1" or "true" in any case; "yes", empty or null give false.
        return new FTSearchCriteria(phrase,isAllWords);
    };

}
