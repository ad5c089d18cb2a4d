package com.fenmevik.remote.common.util;

/**
 * Korean input check: a syllable is still being typed until it has a vowel.
 */
public class CharClassifier {

    /**
     * Hangul syllable or compatibility jamo.
     */
    public static boolean isKorean(char c) {
        return (c >= 0xAC00 && c <= 0xD7A3) || (c >= 0x3131 && c <= 0x318E);
    }

    /**
     * A full syllable always has a vowel; of the single jamo only the vowels do.
     */
    public static boolean hasVowel(char c) {
        return (c >= 0xAC00 && c <= 0xD7A3) || (c >= 0x314F && c <= 0x3163);
    }
}
