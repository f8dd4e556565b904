/*
 * Turns a free-form search string into a Hibernate Criterion over subjects or sessions. query
 * splits the string into words or double-quoted phrases and hands each one to term, which builds a
 * criterion for each entity class. query then ANDs the per-token results, negating a token that
 * has a leading minus. Criteria on the other entity are pulled in through an IN subquery on the
 * linking property. term tries, in order, a field:value form resolved by subjectFieldTerm or
 * sessionFieldTerm, then a date, then a broad OR over number, name, comment, tester, custom field
 * and medication columns.
 */
package com.beldevia.db;

import com.beldevia.data.FieldDef;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.util.SmartCalendarFormat;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StringType;

/**
 * Used to transform strings from the UI into appropriate database queries for subjects or sessions.
 * This parser is intentionally loose and quite flexible.
 */
public class QueryParser
{
	public static Criterion subjects(String term)
	{
		// Subject search has no base restriction, so an empty or null term yields null; session
		// matches are folded in as subjectid IN the subject values of matching tests.
		return query(null, term, SubjectInfo.class, Property.forName("subjectid"), TestInfo.class, Projections.property("subject"));
	}

	public static Criterion sessions(String term)
	{
		// Sessions are limited to those whose events collection is not empty, which is also the
		// whole result for an empty term; subject matches join back as subject IN the ids of
		// matching subjects.
		return query(
			Restrictions.isNotEmpty("events"), term,
			TestInfo.class, Property.forName("subject"), SubjectInfo.class, Projections.id()
		);
	}

	/**
	 * Returns a map keyed by SubjectInfo and/or TestInfo; a field:value hit fills only one key,
	 * while the date and full-text paths fill both.
	 */
	private static Map<Class<?>, Criterion> term(String term)
	{
		Map<Class<?>, Criterion> ret = new HashMap<Class<?>, Criterion>();

		// try to find something like a:b ...
		int colon = term.indexOf(':');
		// colon > 0 requires a non-empty field name, so ":x" or a token without a colon goes to
		// the date and full-text searches with the colon kept; an unknown field such as "foo:bar"
		// falls through the same way.
		if (colon > 0)
		{
			String field = term.substring(0, colon);
			String value = term.substring(colon + 1);

			// Look for a subject field using field
			Criterion criterion = subjectFieldTerm(field, value);
			// Subject fields are checked first, so a name that resolves on both sides is treated
			// as a subject field.
			if (criterion != null)
			{
				ret.put(SubjectInfo.class, criterion);
				return ret;
			}

			// couldn't find subject field, look for test field
			criterion = sessionFieldTerm(field, value);
			if (criterion != null)
			{
				ret.put(TestInfo.class, criterion);
				return ret;
			}
		}

		// Try to find a matching date
		try
		{
			Calendar date = dateFormat.parseObject(term);
			Calendar end = (Calendar)date.clone();
			// between is inclusive, so sessions dated from the parsed instant through the same
			// instant one day later match; a subject's birth date must equal the parsed value
			// exactly.
			end.add(Calendar.DAY_OF_MONTH, 1);
			ret.put(SubjectInfo.class, Restrictions.eq("birthDate", date));
			ret.put(TestInfo.class, Restrictions.between("date", date, end));
			return ret;
		}
		catch (ParseException ignored)
		{
		}

		// Try searching on all fields
		Junction subject = Restrictions.disjunction();
		Junction session = Restrictions.disjunction();

		// add number fields if term is integer
		try
		{
			// A token such as "12" adds subjectNumber = 12 and session = 12 as extra alternatives;
			// non-numeric tokens skip this step.
			int numeric = Integer.parseInt(term);
			subject.add(Restrictions.eq("subjectNumber", numeric));
			session.add(Restrictions.eq("session", numeric));
		}
		catch (NumberFormatException ignored)
		{
		}

		// add subject and session text fields
		subject.add(Restrictions.ilike("lastName", term, MatchMode.ANYWHERE));
		// ilike with ANYWHERE is a case-insensitive substring match, so "ann" matches "Joanne".
		subject.add(Restrictions.ilike("firstName", term, MatchMode.ANYWHERE));
		session.add(Restrictions.ilike("comments", term, MatchMode.ANYWHERE));
		session.add(Restrictions.ilike("tester", term, MatchMode.ANYWHERE));

		// search for any matching custom fields
		subject.add(
			Restrictions.sqlRestriction(
				"{alias}.subjectid in (select subjectid from customFields where locate(?, lower(elt)) > 0)",
				term.toLowerCase(), new StringType()
			)
		);
		// The SQL subqueries lowercase both the term and the stored value, and locate returning a
		// position above zero means the term occurs inside it.
		session.add(
			Restrictions.sqlRestriction(
				"{alias}.sessionid in (select sessionid from sessionCustomFields where locate(?, lower(elt)) > 0)",
				term.toLowerCase(), new StringType()
			)
		);

		// search for any matching medications
		session.add(
			Restrictions.sqlRestriction(
				"{alias}.sessionid in (select sessionid from tovaMedications where locate(?, lower(name)) > 0)",
				term.toLowerCase(), new StringType()
			)
		);

		// Both disjunctions are stored here, so each token reaching this point constrains both
		// entities.
		ret.put(SubjectInfo.class, subject);
		ret.put(TestInfo.class, session);
		return ret;
	}

	/**
	 * Maps case-sensitive search aliases to subject property names; the target "name" is not a
	 * property but a marker that subjectFieldTerm expands to first or last name.
	 */
	private static final Map<String, String> subjectFields = new HashMap<String, String>();

	/**
	 * Session alias map; "medications", "before" and "after" are markers that sessionFieldTerm
	 * turns into a medication subquery and date bounds rather than plain property matches.
	 */
	private static final Map<String, String> sessionFields = new HashMap<String, String>();

	/**
	 * Token delimiters for normal scanning: space, tab and double quote.
	 */
	private static final String whspQuotes = " \t\"";

	/**
	 * Delimiter set used inside a quoted phrase, and also the token compared against; query tests
	 * it by reference when toggling modes.
	 */
	private static final String quotes = "\"";

	private static final SmartCalendarFormat dateFormat = SmartCalendarFormat.getDateInstance(SmartCalendarFormat.SEARCH_MINIMUM);

	static
	{
		subjectFields.put("subject number", "subjectNumber");
		subjectFields.put("subject", "subjectNumber");
		subjectFields.put("sub", "subjectNumber");

		subjectFields.put("first name", "firstName");
		subjectFields.put("first", "firstName");

		subjectFields.put("last name", "lastName");
		subjectFields.put("last", "lastName");

		subjectFields.put("name", "name");

		sessionFields.put("session number", "session");
		sessionFields.put("session", "session");
		sessionFields.put("ses", "session");

		sessionFields.put("comments", "comments");
		sessionFields.put("comm", "comments");
		sessionFields.put("com", "comments");

		sessionFields.put("tester name", "tester");
		sessionFields.put("tester", "tester");
		sessionFields.put("user", "tester");

		sessionFields.put("medications", "medications");
		sessionFields.put("meds", "medications");
		sessionFields.put("med", "medications");

		sessionFields.put("before", "before");

		sessionFields.put("after", "after");
	}

	/**
	 * Return a Criterion matching subjects using an approximate field name and search term.
	 * If the field could not be found, returns null.
	 */
	private static Criterion subjectFieldTerm(String field, String term)
	{
		// Try to find matching custom field
		FieldDef fieldDef = CustomFields.getFields().findSubjectField(field);
		// A matching custom field definition wins over the built-in aliases; its id goes into the
		// subquery so only that field's values are searched.
		if (fieldDef != null)
		{
			return Restrictions.sqlRestriction(
				"{alias}.subjectid in (select subjectid from customFields where fielddefid = " +
				fieldDef.getId() + " and locate(?, lower(elt)) > 0)",
				term.toLowerCase(), new StringType()
			);
		}

		// Try to find a default field
		String subjectField = subjectFields.get(field);
		// Null tells term to try session fields next.
		if (subjectField == null)
			return null;
		else if (subjectField.equals("subjectNumber"))
		{
			// A non-numeric value for a subject number alias yields null, so "sub:abc" then falls
			// through to session fields and, failing those, to the general search.
			try
			{
				return Restrictions.eq(subjectField, Integer.parseInt(term));
			}
			catch (NumberFormatException ignored)
			{
			}
			return null;
		}
		else if (subjectField.equals("name"))
		{
			// "name:jo" matches subjects whose first or last name contains jo.
			return Restrictions.disjunction()
				.add(Restrictions.ilike("firstName", term, MatchMode.ANYWHERE))
				.add(Restrictions.ilike("lastName", term, MatchMode.ANYWHERE));
		}
		else
			return Restrictions.ilike(subjectField, term, MatchMode.ANYWHERE);
	}

	/**
	 * Return a Criterion matching sessions using an approximate field name and search term.
	 * If the field could not be found, returns null.
	 */
	private static Criterion sessionFieldTerm(String field, String term)
	{
		// Try to find matching custom field
		FieldDef fieldDef = CustomFields.getFields().findSessionField(field);
		if (fieldDef != null)
		{
			return Restrictions.sqlRestriction(
				"{alias}.sessionid in (select sessionid from sessionCustomFields where fielddefid = " +
				fieldDef.getId() + " and locate(?, lower(elt)) > 0)",
				term.toLowerCase(), new StringType()
			);
		}

		// Try to find a default field
		String sessionField = sessionFields.get(field);
		if (sessionField == null)
			return null;
		else if (sessionField.equals("session"))
		{
			try
			{
				// "ses:abc" is not a number, so it returns null and the token is searched as text
				// instead.
				return Restrictions.eq(sessionField, Integer.parseInt(term));
			}
			catch (NumberFormatException ignored)
			{
			}
			return null;
		}
		else if (sessionField.equals("medications"))
		{
			return Restrictions.sqlRestriction(
				"{alias}.sessionid in (select sessionid from tovaMedications where locate(?, lower(name)) > 0)",
				term.toLowerCase(), new StringType()
			);
		}
		else if (sessionField.equals("after"))
		{
			// "after:" keeps sessions dated on or after the parsed value; an unparseable date
			// returns null, and the whole token then goes through the date and text searches in
			// term.
			try
			{
				return Restrictions.ge("date", dateFormat.parseObject(term));
			}
			catch (ParseException ignored)
			{
			}
			return null;
		}
		else if (sessionField.equals("before"))
		{
			// "before:" is the mirror bound, inclusive of the parsed value.
			try
			{
				return Restrictions.le("date", dateFormat.parseObject(term));
			}
			catch (ParseException ignored)
			{
			}
			return null;
		}
		else
			return Restrictions.ilike(sessionField, term, MatchMode.ANYWHERE);
	}

	private static Criterion query(
		Criterion c, String query,
		Class<?> parentEntity, Property parentProperty,
		Class<?> subEntity, Projection projection
	)
	{
		// Null and blank input return the base criterion unchanged.
		query = query == null ? "" : query.trim();
		if (query.length() == 0)
			return c;
		// returnDelims is true so quotes come back as tokens that can switch modes; whitespace
		// tokens are dropped after trimming.
		StringTokenizer parser = new StringTokenizer(query, whspQuotes, true);
		String current = whspQuotes;
		boolean negateNext = false;
		while (parser.hasMoreTokens())
		{
			// Passing the delimiter set to nextToken changes it for later calls too: after an
			// opening quote the next token runs up to the closing quote, so a quoted "jane doe" is
			// searched as one phrase.
			String t = parser.nextToken(current);
			if (t.equals(quotes))
			{
				// Each quote token flips between the phrase and normal delimiter sets; the quote
				// itself is never searched.
				current = current == quotes ? whspQuotes : quotes;
				continue;
			}
			t = t.trim();
			if (t.length() == 0)
				continue;

			// negation?
			boolean negate = negateNext;
			negateNext = false;
			// A leading minus negates the token, as in -smith.
			if (t.startsWith("-"))
			{
				negate = true;
				t = t.substring(1).trim();
			}
			// A bare minus, as in -"jane doe", leaves nothing here, so the negation carries over
			// to the next token, which is the quoted phrase.
			if (t.length() == 0)
			{
				negateNext = negate;
				continue;
			}

			Map<Class<?>, Criterion> cs = term(t);
			Criterion merged = cs.get(parentEntity);
			Criterion matchSub = cs.get(subEntity);
			if (matchSub != null)
			{
				// The other entity's criterion becomes a subquery whose projection yields values
				// of parentProperty, so a token can match through either entity and the two are
				// ORed.
				matchSub = parentProperty.in(DetachedCriteria.forClass(subEntity).add(matchSub).setProjection(projection));
				if (merged == null)
					merged = matchSub;
				else
					merged = Restrictions.or(merged, matchSub);
			}

			// Negation applies after merging, so -smith excludes rows that match through either
			// entity.
			if (negate)
				merged = Restrictions.not(merged);

			// Tokens are ANDed, so every token must match.
			if (c == null)
				c = merged;
			else
				c = Restrictions.and(c, merged);
		}
		return c;
	}
}
