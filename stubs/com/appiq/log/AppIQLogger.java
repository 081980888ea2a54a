/*
 * Stand-in for the CIM server's logging class, which is part of the server and can't be had here.
 * It holds only the members this project calls and hands each of them on to log4j's Logger, so
 * the log4j configuration done by PropertyConfigurator applies.
 */
package com.appiq.log;

import org.apache.log4j.Logger;

public class AppIQLogger
{
    private final Logger log;

    private AppIQLogger(Logger log)
    {
        this.log = log;
    }

    public static AppIQLogger getLogger(String name)
    {
        return new AppIQLogger(Logger.getLogger(name));
    }

    public void trace2(String msg)
    {
        log.trace(msg);
    }

    public void debug(String msg)
    {
        log.debug(msg);
    }

    public void infoMessage(String msg)
    {
        log.info(msg);
    }

    public void warnMessage(String msg, Throwable t)
    {
        log.warn(msg, t);
    }

    public void errorMessage(String msg)
    {
        log.error(msg);
    }

    public void errorMessage(String msg, Throwable t)
    {
        log.error(msg, t);
    }

    public void error(Throwable t)
    {
        log.error(t.toString(), t);
    }
}
