package com.torlelin.uiautomator.test.utils;

/**
 * String helpers as functions and predicates. A null string counts as empty.
 */
public final class UiaStringUtils
{
 private UiaStringUtils() {
 }

 public static boolean isEmpty(String s) {
  return s == null || s.isEmpty();
 }

 public static boolean isNotEmpty(String s) {
  return !isEmpty(s);
 }

 public static UiaFunction<String, String> trimFunc() {
  return new UiaFunction<String, String>() {
   @Override
   public String apply(String s) {
    return s == null ? null : s.trim();
   }
  };
 }

 public static UiaFunction<String, String> toLowerCaseFunc() {
  return new UiaFunction<String, String>() {
   @Override
   public String apply(String s) {
    return s == null ? null : s.toLowerCase();
   }
  };
 }

 public static UiaPredicate<String> isEmptyPredicate() {
  return new UiaPredicate<String>() {
   @Override
   public boolean test(String s) {
    return isEmpty(s);
   }
  };
 }

 public static UiaPredicate<String> containsPredicate(final String substring) {
  return new UiaPredicate<String>() {
   @Override
   public boolean test(String s) {
    return s != null && s.contains(substring);
   }
  };
 }
}
