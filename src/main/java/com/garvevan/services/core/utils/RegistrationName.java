/*
 * Collapses runs of Unicode separators and ASCII or NEL whitespace into single spaces and trims,
 * then counts words holding at least one letter; hasThreeWords turns true once three such words
 * appear, so "A 1 B C" qualifies.
 */
package com.garvevan.services.core.utils;

import java.util.regex.Pattern;

public final class RegistrationName { private RegistrationName(){} private static final Pattern SPACES=Pattern.compile("[\\p{Z}\\x{0009}-\\x{000D}\\x{0085}]+"); private static final Pattern LETTER=Pattern.compile("\\p{L}");
    public static String normalize(String v){return SPACES.matcher(v).replaceAll(" ").trim();}
    public static boolean hasThreeWords(String v){int c=0; for(String w:normalize(v).split(" ")) if(LETTER.matcher(w).find() && ++c>=3) return true; return false;}}
