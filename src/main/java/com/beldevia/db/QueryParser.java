/*
 * Turns a free-text search into a Hibernate Criterion for subject or session lists. query splits
 * the text on " OR ", andQuery splits each clause into words or quoted phrases and ANDs them, and
 * term maps one word to a criterion per entity from a field:value form, a date, a number or a text
 * match. A match on the other entity becomes an IN subquery through a property and a projection,
 * so a subject search also finds subjects whose sessions match, and a session search finds
 * sessions whose subject matches.
 */
package com.beldevia.db;

import com.beldevia.data.FieldDef;
import com.beldevia.data.Prefs;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.ui.binding.SmartCalendarFormat;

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

public class QueryParser {
	private static final SmartCalendarFormat dateFormat =
			SmartCalendarFormat.getDateInstance(SmartCalendarFormat.SEARCH_MINIMUM);

	/**
	 * subjectid must be among the subject values of the matching sessions.
	 */
	public static Criterion subjects(String term) {
		return query(null /* match everything before query */,
				term,
				SubjectInfo.class, Property.forName("subjectid"),
				TestInfo.class, Projections.property("subject"));
	}
	
	/**
	 * Sessions without events are always left out; a subject match selects sessions whose subject
	 * is among the matching subject ids.
	 */
	public static Criterion sessions(String term) {
		return query(Restrictions.isNotEmpty("events"),
				term,
				TestInfo.class, Property.forName("subject"),
				SubjectInfo.class, Projections.id());
	}

	/**
	 * Returns a criterion for SubjectInfo, TestInfo or both; callers read whichever entity they
	 * need.
	 */
	private static Map<Class<?>, Criterion> term(String term) {
		Map<Class<?>, Criterion> ret =
				new HashMap<Class<?>, Criterion>();

		int colon;
		// A colon at index 0 is no separator. If neither entity knows the field name, or its value
		// is invalid for it, the whole word including the colon is searched as plain text;
		// "sub:abc" gets no subject number, so it falls through.
		if ((colon = term.indexOf(':')) > 0) {
			String field = term.substring(0, colon),
				   value = term.substring(colon + 1);
			Criterion criterion = subjectFieldTerm(field, value);
			if (criterion != null) {
				ret.put(SubjectInfo.class, criterion);
				return ret;
			}
			criterion = sessionFieldTerm(field, value);
			if (criterion != null) {
				ret.put(TestInfo.class, criterion);
				return ret;
			}
		}
		try {
			// A date matches subjects born that day and sessions whose date lies in the one-day
			// span starting at it.
			Calendar date = dateFormat.parseObject(term);
			Calendar end = (Calendar)date.clone();
			end.add(Calendar.DATE, 1);
			ret.put(SubjectInfo.class, Restrictions.eq("birthDate", date));
			ret.put(TestInfo.class, Restrictions.between("date", date, end));
		} catch (ParseException e) {
			Junction subject = Restrictions.disjunction();
			Junction session = Restrictions.disjunction();
			try {
				// A number such as 12 adds subjectNumber = 12 and session = 12 as alternatives
				// beside the text matches.
				int numeric = Integer.parseInt(term);
				subject.add(Restrictions.eq("subjectNumber", numeric));
				session.add(Restrictions.eq("session", numeric));
			} catch (NumberFormatException eint) {
				/* do nothing */
			}
			subject.add(Restrictions.ilike("lastName", term, MatchMode.ANYWHERE));
			subject.add(Restrictions.ilike("firstName", term, MatchMode.ANYWHERE));
			session.add(Restrictions.ilike("comments", term, MatchMode.ANYWHERE));
			session.add(Restrictions.ilike("tester", term, MatchMode.ANYWHERE));
			// locate(?, lower(elt)) > 0 is a substring test of the lowercased word in the
			// lowercased stored value, like the ilike ANYWHERE matches above.
			subject.add(Restrictions.sqlRestriction(
					"{alias}.subjectid in " +
					"(select subjectid from customFields " +
					"where locate(?, lower(elt)) > 0)",
					term.toLowerCase(), new StringType()));
			session.add(Restrictions.sqlRestriction(
					"{alias}.sessionid in " +
					"(select sessionid from sessionCustomFields " +
					"where locate(?, lower(elt)) > 0)",
					term.toLowerCase(), new StringType()));
			session.add(Restrictions.sqlRestriction(
					"{alias}.sessionid in " +
					"(select sessionid from tovaMedications " +
					"where locate(?, lower(name)) > 0)",
					term.toLowerCase(), new StringType()));
			ret.put(SubjectInfo.class, subject);
			ret.put(TestInfo.class, session);
		}
		return ret;
	}
	
	/**
	 * Aliases map typed field names to properties or to the special keys name, medications, before
	 * and after; lookups are exact, so case and spacing must match.
	 */
	private static final Map<String, String>
			subjectFields = new HashMap<String, String>(),
			sessionFields = new HashMap<String, String>();
	static {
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
		sessionFields.put("treatments", "medications");
		sessionFields.put("treatment", "medications");
		sessionFields.put("before", "before");
		sessionFields.put("after", "after");
	}

	private static Criterion subjectFieldTerm(String field, String term) {
		// Custom field definitions are checked before the built-in aliases, so a custom field with
		// an alias's name takes precedence.
		FieldDef fieldDef = CustomFields.getFields().findSubjectField(field);
		if (fieldDef != null)
			return Restrictions.sqlRestriction(
					"{alias}.subjectid in " +
					"(select subjectid from customFields " +
					"where fielddefid = " + fieldDef.getId() + " and " +
					"locate(?, lower(elt)) > 0)",
					term.toLowerCase(), new StringType());

		String subjectField = subjectFields.get(field);
		if (subjectField == null) return null;
		// "sub:12" gives subjectNumber = 12, while a non-number returns null and sends the word on
		// to the session fields and then to plain search.
		if (subjectField.equals("subjectNumber"))
			try {
				return Restrictions.eq(subjectField, Integer.parseInt(term));
			} catch (NumberFormatException e) { return null; }
		if (subjectField.equals("name"))
			return Restrictions.disjunction()
					.add(Restrictions.ilike("firstName", term, MatchMode.ANYWHERE))
					.add(Restrictions.ilike("lastName", term, MatchMode.ANYWHERE));
		return Restrictions.ilike(subjectField, term, MatchMode.ANYWHERE);
	}
	
	private static Criterion sessionFieldTerm(String field, String term) {
		FieldDef fieldDef = CustomFields.getFields().findSessionField(field);
		if (fieldDef != null)
			return Restrictions.sqlRestriction(
					"{alias}.sessionid in " +
					"(select sessionid from sessionCustomFields " +
					"where fielddefid = " + fieldDef.getId() + " and " +
					"locate(?, lower(elt)) > 0)",
					term.toLowerCase(), new StringType());
			

		String sessionField = sessionFields.get(field);
		if (sessionField == null) return null;
		if (sessionField.equals("session"))
			try {
				return Restrictions.eq(sessionField, Integer.parseInt(term));
			} catch (NumberFormatException e) { return null; }
		if (sessionField.equals("medications"))
			return Restrictions.sqlRestriction(
					"{alias}.sessionid in " +
					"(select sessionid from tovaMedications " +
					"where locate(?, lower(name)) > 0)",
					term.toLowerCase(), new StringType());
		// after and before compare the session date with >= and <=; an unparsable date returns
		// null.
		if (sessionField.equals("after"))
			try {
				return Restrictions.ge("date", dateFormat.parseObject(term));
			} catch (ParseException e) { return null; }
		if (sessionField.equals("before"))
			try {
				return Restrictions.le("date", dateFormat.parseObject(term));
			} catch (ParseException e) { return null;	}
		return Restrictions.ilike(sessionField, term, MatchMode.ANYWHERE);
	}

	private static Criterion query(Criterion base, String query,
			Class<?> parentEntity, Property parentProperty,
			Class<?> subEntity, Projection projection) {
		// A null query counts as empty.
		query = query == null ? "" : query.trim();
		if (query.length() == 0)
			return Prefs.getPrefs().getNoShowAllDB() ? null : base;
		else {
			Criterion result = null,
			        orCriterion;
			// Only an upper-case OR with a space on each side splits clauses, and a clause with no
			// criterion is skipped; smith OR "jane doe" -12 gives the clauses smith and "jane doe"
			// -12.
			for (String clause: query.split(" OR ")) {
				orCriterion = andQuery(clause.trim(), parentEntity, parentProperty,
						subEntity, projection);
				if (result == null)
					result = orCriterion;
				else if (orCriterion != null)
					result = Restrictions.or(result, orCriterion);
			}
			// base is ANDed with the whole OR, so it limits every clause.
			if (base == null)
				return result;
			else if (result != null)
				return Restrictions.and(base, result);
	        else
	        	return base;
		}
	}
	
	private static final String
			whspQuotes = " \t\"",
	        quotes = "\"";

	private static Criterion andQuery(String query,
			Class<?> parentEntity, Property parentProperty,
			Class<?> subEntity, Projection projection) {
		// Delimiters come back as tokens so quotes can be seen; whitespace tokens trim to empty
		// and are skipped.
		StringTokenizer parser = new StringTokenizer(query, whspQuotes, true);
		String current = whspQuotes;
		Criterion result = null;
		boolean negateNext = false;
		
		while (parser.hasMoreTokens()) {
			// nextToken(current) also changes the delimiter set for later calls, so inside quotes
			// only a quote ends a token and "jane doe" arrives as one token with its space. The ==
			// test holds because current only ever holds one of the two constants.
			String t = parser.nextToken(current);
			if (t.equals(quotes)) {
				current = current == quotes ? whspQuotes : quotes;
			} else {
				t = t.trim();
				if (t.length() == 0) continue;
				
				boolean negate = negateNext;
				negateNext = false;
				if (t.startsWith("-")) {
					negate = true;
					t = t.substring(1).trim();
				}
				// A lone dash negates the next term, so "- smith" is read as "-smith".
				if (t.length() == 0) {
					negateNext = negate;
					continue;
				}
	
				Map<Class<?>, Criterion> cs = term(t);
				Criterion parentCriterion = cs.get(parentEntity), matchSub = cs.get(subEntity);
				// A sub-entity match becomes parentProperty in (select projection from subEntity
				// where match), ORed with any direct match on the parent.
				if (matchSub != null) {
					matchSub = parentProperty.in(DetachedCriteria.forClass(subEntity)
							.add(matchSub).setProjection(projection));
					if (parentCriterion == null)
						parentCriterion = matchSub;
					else
						parentCriterion = Restrictions.or(parentCriterion, matchSub);
				}
	
				// Negated as "not among the matches", so a row whose text column is null (where
				// the match itself is unknown in SQL) is not dropped too.
				if (negate)
					parentCriterion = Property.forName("id").notIn(DetachedCriteria.forClass(parentEntity)
							.add(parentCriterion).setProjection(Projections.id()));
				// Words in a clause are ANDed; a clause of only dashes or spaces gives null.
				if (result == null)
					result = parentCriterion;
				else
					result = Restrictions.and(result, parentCriterion);
			}
		}
		
		return result;
	}
}
