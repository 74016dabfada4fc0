/*
 * Matches a string against a template in which each {name} stands for any text, and on a match
 * stores each name's captured text in the template map of the current thread's request. The
 * constructor builds the regular expression once: it escapes regex special characters except
 * braces, turns each {...} into a lazy capture group, then escapes any braces left over.
 * describeTo and the mismatch text report the template and the string for assertion messages.
 */
package com.ca.codesv.api.matchers;

import com.ca.codesv.sdk.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeDiagnosingMatcher;

public class TemplateMatcher extends TypeSafeDiagnosingMatcher<String> {

    private String text;
    private String pattern;
    /**
     * Holds each {...} occurrence, braces included, in order of appearance; its index i pairs with
     * capture group i + 1.
     */
    private final List<String> placeholders = new ArrayList<>();

    public TemplateMatcher(final String text) {
        this.text = text;
        this.pattern = replaceRegexSpecialCharsExceptCurlyBrackets(text);
        // The lazy inner group makes "{a}x{b}" yield two placeholders, {a} and {b}, rather than
        // one spanning both.
        Pattern p = Pattern.compile("\\{(.*?)\\}");
        Matcher m = p.matcher(text);
        while (m.find()) {
            String matchedRegex = m.group();
            placeholders.add(matchedRegex);
            pattern = pattern.replace(matchedRegex, "(.*?)");
        }
        // Braces that were not part of a placeholder are escaped here so the regex treats them as
        // literal characters.
        pattern = pattern.replaceAll("\\{", "\\\\{");
        pattern = pattern.replaceAll("\\}", "\\\\}");
    }

    @Override
    protected boolean matchesSafely(String item, Description mismatchDescription) {
        Request request = GenericMatchers.getRequestAccessor().getThreadRequest();
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(item);
        if (m.matches()) {
            for (int i = 0 ; i < placeholders.size() ; i++) {
                // Group 0 is the whole match, so placeholder i maps to group i + 1; for example,
                // template "/users/{id}" against "/users/42" stores id -> 42.
                request.getTemplateMap().put(placeholders.get(i).substring(1, placeholders.get(i).length() - 1), m.group(i + 1));
            }
            return true;
        } else {
            mismatchDescription.appendText("String ").appendValue(item).appendText(" didn't match the template");
            return false;
        }
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("Template ").appendValue(text).appendText(" should match incoming string");
    }

    private String replaceRegexSpecialCharsExceptCurlyBrackets(String text) {
        String regExSpecialChars = "<([\\^-=$!|])?*+.>";
        // Prefixes every character of the list with a backslash so each is taken literally inside
        // the character class below.
        String regExSpecialCharsReplaced = regExSpecialChars.replaceAll(".", "\\\\$0");
        Pattern pattern = Pattern.compile("[" + regExSpecialCharsReplaced + "]");
        Matcher m = pattern.matcher(text);
        return m.replaceAll("\\\\$0");
    }
}
