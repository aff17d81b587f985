package com.belbeno.nex.system.search;

import com.belbeno.nexpose.datastore.filter.FilterCriteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A free-text search: the words of a phrase, and whether a match needs all of them or any of them; it can
 * carry filter conditions too.
 */
public class FTSearchCriteria extends FilterCriteria
{
	private final List<String> m_words;
	private final boolean m_allWords;

	/**
	 * An empty search, without words.
	 */
	public FTSearchCriteria()
	{
		m_words = Collections.emptyList();
		m_allWords = false;
	}

	/**
	 * @param phrase The phrase whose words are searched for.
	 * @param allWords Whether a match needs all the words; else any word matches.
	 */
	public FTSearchCriteria(String phrase, Boolean allWords)
	{
		String trimmed = phrase == null ? "" : phrase.trim();
		m_words = trimmed.isEmpty() ? Collections.<String>emptyList() : new ArrayList<>(Arrays.asList(trimmed.split("\\s+")));
		m_allWords = Boolean.TRUE.equals(allWords);
	}

	public int wordCount()
	{
		return m_words.size();
	}

	public List<String> getWords()
	{
		return m_words;
	}

	public boolean isAllWords()
	{
		return m_allWords;
	}

	/**
	 * @return The search as a PostgreSQL text search query: the words joined by "&amp;" when all are needed,
	 *         else by "|".
	 */
	public String toTextSearchQuery()
	{
		StringBuilder query = new StringBuilder();
		for (String word : m_words)
		{
			String lexeme = word.replaceAll("[^\\p{L}\\p{N}._-]", "");
			if (lexeme.isEmpty())
				continue;
			if (query.length() > 0)
				query.append(m_allWords ? " & " : " | ");
			query.append(lexeme).append(":*");
		}
		return query.toString();
	}
}
