/*
 * Turns a comma- or semicolon-separated mail address string into Address objects; parse collects
 * what parseInto adds to a list. parseInto scans the text once, filling name, email and comment
 * builders, and emits one Address at each separator that follows a bracketed <...> part, plus one
 * at the end; spaces become '\0' markers that compactSpaces later squeezes. A bare address is
 * taken whole by a separate path. findTokenEnd and findLastTokenStart find address boundaries with
 * the same quote, comment and bracket rules, without building objects.
 */
package ru.pelraro.util.address;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Splits a list of mail addresses into display name, address and comment parts.
 */
public class AddressParser
{
	public AddressParser()
	{
	}

	private static boolean hasQuotedLocalPart(final int start, final CharSequence charSequence)
	{
		String seq = charSequence.toString();
		final int end = seq.indexOf('@', start);

		return (end > start ? charSequence.subSequence(start + 1, end).toString().contains("\"") : false);
	}

	/**
	 * Accepts any char code up to 139 except space and '<', so letters outside that range fail.
	 */
	private static boolean isAtomChar(final char c)
	{
		return (c <= 139 && c != ' ' && c != '<');
	}

	/**
	 * A bare address must hold an '@' not at its start, contain none of '<', '(' or '>', and
	 * consist only of atom chars.
	 */
	private static boolean isValidAddress(String s)
	{
		if ((s == null) || (s == "") || (!s.contains("@")) || s.charAt(0) == '@')
		{
			return false;
		}
		
		if (s.contains("<") || s.contains("(") || s.contains(">"))
			return false;

		for (int i = 0; i < s.length(); i++)
		{
			if (!isAtomChar(s.charAt(i)))
			{
				return false;
			}
		}
		return true;
	}

	private static boolean isAtomAhead(final int start, final CharSequence charSequence)
	{
		return (charSequence.length() > start + 1 ? isAtomChar(charSequence.charAt(start + 1)) : false);
	}

	public static void parseInto(final CharSequence charSequence, final Collection<Address> addrs)
	{
		final StringBuilder name = new StringBuilder();
		final StringBuilder email = new StringBuilder();
		final StringBuilder comment = new StringBuilder();

		final int len = charSequence.length();
		int i = 0;

		while (i < len)
		{
			final char c = charSequence.charAt(i);
			// Before any <...> part has been read, separators and '(' stay plain name text, so
			// comments are split off and addresses emitted here only after a bracketed address.
			if ((c == ',' || c == ';' || c == '(') && email.length() == 0)
			{
				name.append(c);
				i++;
				continue;
			}

			// A '<' followed by a space, another '<' or the end of input is name text, not an
			// address opener.
			if (c == '<' && !AddressParser.isAtomAhead(i, charSequence))
			{
				name.append(c);
				i++;
				continue;
			}

			// Skips the separator and the spaces after it, then emits the collected parts and
			// clears all three builders for the next address.
			if (c == ',' || c == ';')
			{
				i++;
				while (i < len)
				{
					if (charSequence.charAt(i) != ' ')
					{
						break;
					}
					i++;
				}

				compactSpaces(name);

				// Save address.
				if (email.length() > 0)
				{
					addrs.add(new Address(name.toString(), email.toString(), comment.toString()));
					name.setLength(0);
					email.setLength(0);
					comment.setLength(0);
				}
				else if (name.length() > 0)
				{
					addrs.add(new Address(null, name.toString(), comment.toString()));
				}

				name.setLength(0);
				email.setLength(0);
				comment.setLength(0);
				continue;
			}

			// The quotes are dropped and the enclosed text, with backslash escapes resolved, joins
			// the name; an unclosed quote runs to the end of input.
			if (c == '"' && AddressParser.hasQuotedLocalPart(i, charSequence))
			{
				i++;
				while (i < len)
				{
					final char ch = charSequence.charAt(i);
					if (ch == '"')
					{
						i++;
						break;
					}
					else if (ch == '\\')
					{
						if (i + 1 < len)
						{
							name.append(charSequence.charAt(i + 1));
						}
						i += 2;
					}
					else
					{
						name.append(ch);
						i++;
					}
				}
			}

			else if (c == '(')
			{

				// Only the outermost parentheses are dropped: (a (b) c) yields the comment a (b)
				// c; an unclosed comment takes the rest of the input.
				int nesting = 1;
				i++;
				while (i < len && nesting > 0)
				{
					final char ch = charSequence.charAt(i);

					if (ch == ')')
					{
						if (nesting > 1)
						{
							comment.append(ch);
						}
						nesting--;
						i++;
					}
					else if (ch == '(') // start nesting..
					{
						comment.append(ch);
						nesting++;
						i++;
					}
					else if (ch == '\\')
					{
						if (i + 1 < len)
						{
							comment.append(charSequence.charAt(i + 1));
						}
						i += 2;
					}
					else
					{
						comment.append(ch); // Append any kind of character, в
											// том числе & и []...
						i++;
					}
				}
			}
			else if (c == '<')
			{
				// Everything up to the next '>' is copied verbatim; a second <...> part before a
				// separator appends to the same email.
				i++;

				while (i < len)
				{
					final char ch = charSequence.charAt(i);

					if (ch == '>')
					{
						i++;
						break;
					}
					email.append(ch);
					i++;
				}
			}

			else if (c == ' ')
			{
				name.append('\0');
				i++;
			}
			else
			{
				final int nearestComma = charSequence.toString().indexOf(',', i);
				final int realEnd = nearestComma - i < 5 ? charSequence.length() : nearestComma;

				if (realEnd - i > 5)
				{
					final CharSequence sub = charSequence.subSequence(i, realEnd);
					if (isValidAddress(sub.toString()))
					{
						addrs.add(new Address(null, sub.toString(), comment.toString()));
						name.setLength(0);
						email.setLength(0);
						comment.setLength(0);

						i = sub.length() + i;
						while (i < len)
						{
							if (i < len && (charSequence.charAt(i) == ' ' || charSequence.charAt(i) == ','))
							{
								i++;
							}
							else
								break;
						}
						continue;
					}
				}
				name.append(c);
				i++;
			}
		}

		compactSpaces(name);

		// Save address.
		if (email.length() > 0)
		{
			addrs.add(new Address(name.toString(), email.toString(), comment.toString()));
		}
		else if (name.length() > 0)
		{
			addrs.add(new Address(null, name.toString(), comment.toString()));
		}

	}

	public static Address[] parse(final CharSequence charSequence)
	{
		final ArrayList<Address> addrs = new ArrayList<Address>();
		AddressParser.parseInto(charSequence, addrs);
		return addrs.toArray(new Address[addrs.size()]);
	}

	// Drops space markers at the edges or next to other spaces, then turns the rest into real spaces.
	private static void compactSpaces(final StringBuilder sb)
	{
		int len = sb.length();
		int i = 0;
		while (i < len)
		{
			if (sb.charAt(i) == '\0')
			{
				// After a deletion i stays put so the shifted char is checked next; i == len - 1
				// is tested before reading i + 1. Example: \0Ivan\0\0Petrov\0 becomes Ivan Petrov.
				if (i == 0 || i == len - 1 || sb.charAt(i - 1) == ' '
						|| sb.charAt(i - 1) == '\0' || sb.charAt(i + 1) == ' '
						|| sb.charAt(i + 1) == '\0')
				{
					sb.deleteCharAt(i);
					len--;
				}
				else
				{
					i++;
				}
			}
			else
			{
				i++;
			}
		}
		for (int j = 0; j < len; j++)
		{
			if (sb.charAt(j) == '\0')
				sb.setCharAt(j, ' ');
		}
	}

	/**
	 * Steps token by token from 0 via findTokenEnd, skipping each separator and its spaces, and
	 * returns the start of the last token beginning before end, or 0. Example: a@b, c@d with end 8
	 * gives 5.
	 */
	public int findLastTokenStart(final CharSequence rfc822, final int end)
	{
		int spos = 0;
		int lastTokenStart = 0;
		while (spos < end)
		{
			spos = findTokenEnd(rfc822, spos);
			if (spos < end)
			{
				spos++;
				for (; spos < end; spos++)
				{
					if (rfc822.charAt(spos) != ' ')
					{
						break;
					}
				}
				if (spos < end)
				{
					lastTokenStart = spos;
				}
			}
		}
		return lastTokenStart;
	}

	/**
	 * Returns the index of the first ',' or ';' at or after spos outside quotes, parentheses and
	 * angle brackets, or the length if there is none.
	 */
	public int findTokenEnd(final CharSequence rfc822, final int spos)
	{
		final int len = rfc822.length();
		int pos = spos;
		while (pos < len)
		{
			final char c = rfc822.charAt(pos);
			if (c == ',' || c == ';')
			{
				break;
			}
			if (c == '"')
			{
				pos++;
				while (pos < len)
				{
					final char ch = rfc822.charAt(pos);
					if (ch == '"')
					{
						pos++;
						break;
					}
					else if (ch == '\\')
					{
						if (pos + 1 < len)
						{
							pos += 2;
						}
						else
						{
							pos++;
						}
					}
					else
					{
						pos++;
					}
				}
			}
			else if (c == '(')
			{
				int nesting = 1;
				pos++;
				while (pos < len && nesting > 0)
				{
					final char ch = rfc822.charAt(pos);
					if (ch == ')')
					{
						nesting--;
						pos++;
					}
					else if (ch == '(')
					{
						nesting++;
						pos++;
					}
					else if (ch == '\\')
					{
						if (pos + 1 < len)
						{
							pos += 2;
						}
						else
						{
							pos++;
						}
					}
					else
					{
						pos++;
					}
				}
			}
			else if (c == '<')
			{
				pos++;
				while (pos < len)
				{
					if (rfc822.charAt(pos) == '>')
					{
						pos++;
						break;
					}
					pos++;
				}
			}
			else
			{
				pos++;
			}
		}
		return pos;
	}

	public CharSequence appendSeparator(final CharSequence text)
	{
		return text + ", ";
	}
}
