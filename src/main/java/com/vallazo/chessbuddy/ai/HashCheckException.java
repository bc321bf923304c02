package com.vallazo.chessbuddy.ai;

/**
 *  An exception thrown by the {@link ScoreTable} class to indicate
 *  a collision of hashes occurred.
 *
 */
final class HashCheckException extends Exception
{
    /**
     * Carries the probe details into the message for diagnosing a hash collision.
     */
    public HashCheckException( int age, int score, int key, int storedKey, int slot )
    {
        super( "ad: " + age + ", val: " + score + ", hc: " + key + ", hlv: " + storedKey + ", hl: " + slot );
    }
}
