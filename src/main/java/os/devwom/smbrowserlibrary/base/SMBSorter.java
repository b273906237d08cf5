/*
 * Filters and orders directory listings of SMBFileroot entries. filterFilesroot turns a
 * shell-style pattern into a regular expression and keeps the entries whose names match it.
 * getSorter hands out one of the shared static comparators for a Sort mode. Every comparator
 * places directories before files and only then compares names, dates or sizes.
 */
package os.devwom.smbrowserlibrary.base;

import java.util.Comparator;

public class SMBSorter {
	/**
	 * Filtra los archivos que se deben mostrar
	 * 
	 * @param childrenR
	 *            Archivos root a filtrar
	 * @param toMatch
	 *            Cadena a buscar (puede tener wildcards: "*" y "?")
	 * @return Los archivos que deben ser mostrados
	 */
	public static SMBFileroot[] filterFilesroot(SMBFileroot[] childrenR, String toMatch,
			boolean notShowFolders, boolean ignoreCase,
			boolean beginAndEndAsterisk) {

		// When beginAndEndAsterisk is set, the pattern is wrapped in .* on both sides, so it
		// matches anywhere inside the name instead of having to fit the whole name.
		String exprInMiddle = beginAndEndAsterisk ? ".*" : "";
		String exprIgnoreCase = ignoreCase ? "i" : "";
		// Every ? is parked as the ESC character and every escaped \* as ?, so neither is touched
		// by the metacharacter escaping or the * expansion below; toMatch must not be null.
		String toMatchrec = toMatch.replace('?', '\033').replace("\\*", "?");
		// quitar las estrellas del principio
		if (beginAndEndAsterisk) {
			// Leading stars are dropped because the .* wrapper added later already covers them.
			while (toMatchrec.startsWith("*")) {
				toMatchrec = toMatchrec.substring(1);
			}
		}
		// y las del final
		if (beginAndEndAsterisk)
			while (toMatchrec.endsWith("*")) {
				toMatchrec = toMatchrec.substring(0, toMatchrec.length() - 1);
			}
		// The backslash comes first in this list, since each later entry inserts a backslash that
		// would otherwise be escaped a second time.
		String escape[] = new String[] { "\\", ".", "(", ")", "[", "]", "{",
				"}", "+", "^", "$", "|" };
		for (int i = 0; i < escape.length; i++) {
			toMatchrec = toMatchrec.replace(escape[i], "\\" + escape[i]);
		}
		// Runs of two stars collapse before each star turns into .*, and the parked placeholders
		// are restored: ? becomes a regex-escaped literal star and ESC becomes . for exactly one
		// character.
		toMatchrec = toMatchrec.replace("**", "*").replace("*", ".*")
				.replace("?", "\\*").replace('\033', '.');
		// The s flag lets . cross line breaks in names, while matches() below still requires the
		// whole name to fit. Example with ignoreCase and beginAndEndAsterisk: "a?b.txt" becomes
		// (?ims).*a.b\.txt.*
		toMatchrec = "(?" + exprIgnoreCase + "ms)" + exprInMiddle
				+ toMatchrec + exprInMiddle;

		// st: verdadero si el archivo pasa el filtro
		boolean[] st = new boolean[childrenR.length];
		int pasaron = 0;
		for (int i = 0; i < childrenR.length; i++) {
			// Directories pass regardless of the pattern unless notShowFolders is set.
			if ((!notShowFolders && childrenR[i].isDirectory())
					|| childrenR[i].getName().matches(toMatchrec)) {
				pasaron++;
				st[i] = true;
			} else {
				st[i] = false;
			}
		}

		// The second pass copies the marked entries into an array sized by the count, keeping the
		// input order; an empty input gives an empty array.
		SMBFileroot[] aux = new SMBFileroot[pasaron];
		pasaron = 0;
		for (int i = 0; i < childrenR.length; i++) {
			if (st[i])
				aux[pasaron++] = childrenR[i];
		}
		return aux;
	}

	public enum Sort {
		NAME_ASC, NAME_DES, SIZE_ASC, SIZE_DES, DATE_ASC, DATE_DES
	};

	/**
	 * Directories sort before files; among entries of the same kind the older date comes first,
	 * and equal dates fall back to a case-sensitive name order.
	 */
	private static final Comparator<? super SMBFileroot> DATE_COMPARATOR_ASC = new Comparator<SMBFileroot>() {
		@Override
		public int compare(SMBFileroot me, SMBFileroot another) {
			int i;
			boolean meD = me.isDirectory();
			boolean otD = another.isDirectory();
			if (meD ^ otD) {
				i = meD ? -1 : 1;
			} else {
				long r = me.getLDate() - another.getLDate();
				if (r > 0)
					i = 1;
				else if (r < 0)
					i = -1;
				else
					i = me.getName().compareTo(another.getName());
			}
			return i;
		}
	};

	/**
	 * Same as the ascending date order with the difference reversed, so directories still come
	 * first and equal dates still break ties by ascending name.
	 */
	private static final Comparator<? super SMBFileroot> DATE_COMPARATOR_DES = new Comparator<SMBFileroot>() {
		@Override
		public int compare(SMBFileroot me, SMBFileroot another) {
			int i;
			boolean meD = me.isDirectory();
			boolean otD = another.isDirectory();
			if (meD ^ otD) {
				i = meD ? -1 : 1;
			} else {
				long r = another.getLDate() - me.getLDate();
				if (r > 0)
					i = 1;
				else if (r < 0)
					i = -1;
				else
					i = me.getName().compareTo(another.getName());
			}
			return i;
		}
	};

	/**
	 * Smaller size comes first, with directories ahead of files and ties broken by case-sensitive
	 * name; only the sign of the difference is used.
	 */
	private static final Comparator<? super SMBFileroot> SIZE_COMPARATOR_ASC = new Comparator<SMBFileroot>() {
		@Override
		public int compare(SMBFileroot me, SMBFileroot another) {
			int i;
			boolean meD = me.isDirectory();
			boolean otD = another.isDirectory();
			if (meD ^ otD) {
				i = meD ? -1 : 1;
			} else {
				long r = me.getSize() - another.getSize();
				if (r > 0)
					i = 1;
				else if (r < 0)
					i = -1;
				else
					i = me.getName().compareTo(another.getName());
			}
			return i;
		}
	};

	/**
	 * Larger size comes first; neither the directory grouping nor the ascending-name tie break is
	 * reversed.
	 */
	private static final Comparator<? super SMBFileroot> SIZE_COMPARATOR_DES = new Comparator<SMBFileroot>() {
		@Override
		public int compare(SMBFileroot me, SMBFileroot another) {
			int i;
			boolean meD = me.isDirectory();
			boolean otD = another.isDirectory();
			if (meD ^ otD) {
				i = meD ? -1 : 1;
			} else {
				long r = another.getSize() - me.getSize();
				if (r > 0)
					i = 1;
				else if (r < 0)
					i = -1;
				else
					i = me.getName().compareTo(another.getName());
			}
			return i;
		}
	};

	/**
	 * Only the name comparison is reversed; directories still precede files.
	 */
	private static Comparator<? super SMBFileroot> NAME_COMPARATOR_DES = new Comparator<SMBFileroot>() {
		@Override
		public int compare(SMBFileroot me, SMBFileroot another) {
			int i;
			boolean meD = me.isDirectory();
			boolean otD = another.isDirectory();
			if (meD ^ otD) {
				i = meD ? -1 : 1;
			} else {
				i = another.getName().compareTo(me.getName());
			}
			return i;
		}
	};

	/**
	 * Name order that ignores letter case, used when the case-sensitive preference is off.
	 */
	private static Comparator<? super SMBFileroot> NAME_COMPARATOR_IG_CASE_ASC = new Comparator<SMBFileroot>() {
		@Override
		public int compare(SMBFileroot me, SMBFileroot another) {
			int i;
			boolean meD = me.isDirectory();
			boolean otD = another.isDirectory();
			if (meD ^ otD) {
				i = meD ? -1 : 1;
			} else {
				i = me.getName().compareToIgnoreCase(another.getName());
			}
			return i;
		}
	};

	private static Comparator<? super SMBFileroot> NAME_COMPARATOR_IG_CASE_DES = new Comparator<SMBFileroot>() {
		@Override
		public int compare(SMBFileroot me, SMBFileroot another) {
			int i;
			boolean meD = me.isDirectory();
			boolean otD = another.isDirectory();
			if (meD ^ otD) {
				i = meD ? -1 : 1;
			} else {
				i = another.getName().compareToIgnoreCase(me.getName());
			}
			return i;
		}
	};

	private static Comparator<? super SMBFileroot> NAME_COMPARATOR_ASC = new Comparator<SMBFileroot>() {
		@Override
		public int compare(SMBFileroot me, SMBFileroot another) {
			int i;
			boolean meD = me.isDirectory();
			boolean otD = another.isDirectory();
			if (meD ^ otD) {
				i = meD ? -1 : 1;
			} else {
				i = me.getName().compareTo(another.getName());
			}
			return i;
		}
	};

	/**
	 * Name modes read the case-sensitivity preference on every call, so a changed setting takes
	 * effect at the next call; date and size modes ignore it.
	 */
	public static Comparator<? super SMBFileroot> getSorter(Sort sortMode) {
		Comparator<? super SMBFileroot> c;
		switch (sortMode) {
		case NAME_ASC:
			c = StaticInterface.pref.getCaseSensitiveOrder() ? NAME_COMPARATOR_ASC
					: NAME_COMPARATOR_IG_CASE_ASC;
			break;
		case NAME_DES:
			c = StaticInterface.pref.getCaseSensitiveOrder() ? NAME_COMPARATOR_DES
					: NAME_COMPARATOR_IG_CASE_DES;
			break;
		case DATE_ASC:
			c = DATE_COMPARATOR_ASC;
			break;
		case DATE_DES:
			c = DATE_COMPARATOR_DES;
			break;
		case SIZE_ASC:
			c = SIZE_COMPARATOR_ASC;
			break;
		case SIZE_DES:
			c = SIZE_COMPARATOR_DES;
			break;
		default:
			// No current Sort value reaches this branch; a new enum constant without its own case
			// here would throw.
			throw new RuntimeException("Unexpected");
		}
		return c;
	}

}
