/*
 * Plain stand-in for the host framework's attachment service, which no machine here has: its dao
 * counts how often it was closed.
 */
package com.epoint.basic.bizlogic.base.attach.service;

public class FrameAttachInfoNewService9 {
    public static int closed = 0;

    public Dao getDao() {
        return new Dao();
    }

    public static class Dao {
        public void close() {
            closed++;
            System.out.println("[framework stand-in] dao closed");
        }
    }
}
