package com.ibm.jvm.ras.dump.sdff;

/**
 * Shows progress on System.err: the message, then a dot every so many ticks.
 */
public class SDFFClock
{
    String message;
    int every;
    int ticks = 0;

    public SDFFClock(String message, int every)
    {
        this.message = message;
        this.every = every;
    }

    public void tick()
    {
        if (ticks == 0) {
            System.err.print(message);
        }
        if (++ticks % every == 0) {
            System.err.print('.');
        }
    }
}
