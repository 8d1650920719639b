package com.idescout.sql;

import android.content.Context;

/**
 * Stand-in for the debug bridge of a desktop database plug-in (not served): it serves nothing.
 */
public class SqlScoutServer {

    private SqlScoutServer() {
    }

    public static SqlScoutServer create(Context context, String packageName) {
        return new SqlScoutServer();
    }
}
