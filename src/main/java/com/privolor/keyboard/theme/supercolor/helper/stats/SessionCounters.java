/*
 * Holds a static count named callScreenEnabledCount that starts at 0 in each process and is not
 * stored anywhere.
 */
package com.privolor.keyboard.theme.supercolor.helper.stats;

public class SessionCounters {

    public static int callScreenEnabledCount;
}
