/*
 * Stand-in for the LiteOrm helper of the app's customised easeui module: the one LiteOrm store of
 * the running application, kept in the app's SQLite database "easeui.db".
 */
package com.hyphenate.easeui.utils;

import android.content.Context;

import com.litesuits.orm.LiteOrm;

public class LiteOrmUtils {

    private static LiteOrm liteOrm;
    private static Context appContext;

    public static synchronized LiteOrm getLitOrm(Context context) {
        Context app = context.getApplicationContext();
        if (liteOrm == null || appContext != app) {
            liteOrm = LiteOrm.newSingleInstance(app, "easeui.db");
            appContext = app;
        }
        return liteOrm;
    }
}
