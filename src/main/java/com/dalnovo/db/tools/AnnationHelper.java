/*
 * Builds one column-definition fragment per field that ParseParam.init reports for a class, for
 * use in a create-table statement. For each field, dealWithParam joins the column name, an SQL
 * type and the optional not null, primary key and AUTOINCREMENT clauses. Each clause starts with
 * its own space, so plain concatenation gives valid spacing.
 */
package com.dalnovo.db.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 反射帮助类
 */

public class AnnationHelper {

    public static List<String> dealWithParam(Class clazz){
        List<ParseParam> list = ParseParam.init(clazz);
        List<String> createTableSqls=new ArrayList<>();
        for (ParseParam parseParam : list) {
            createTableSqls.add(parseParam.getMeta().name()+getType(parseParam.getType())+isNotNull(parseParam.getMeta().isNotNull())+
                    isPrimaryKey(parseParam.getMeta().isPrimaryKey())+isAutoincrement(parseParam.getMeta().isAutoincrement(),parseParam.getMeta().isPrimaryKey())+"");
        }
        return createTableSqls;
    }

    /**
     * Only primitive int and long get their own types. Everything else falls back to " text",
     * including Integer, Long and String. Example: an int field named id, marked primary key and
     * autoincrement, yields "id integer primary key AUTOINCREMENT".
     */
    private static String getType(Class cls) {
        String type = " text";
        if(cls == int.class){
            type = " integer";
        }else if(cls == long.class){
            type = " long";
        }
        return type;
    }

    private static String isNotNull(boolean isNotNull){
        String result="";
        if(isNotNull)result=" not null";
        return result;
    }

    private static String isPrimaryKey(boolean isPrimaryKey){
        String result="";
        if(isPrimaryKey)result=" primary key";
        return result;
    }

    /**
     * AUTOINCREMENT is emitted only when both flags are true; autoincrement on a non-key column
     * adds nothing.
     */
    private static String isAutoincrement(boolean isAutoincrement,boolean isPrimaryKey){
        String result="";
        if(isAutoincrement&&isPrimaryKey)result=" AUTOINCREMENT";
        return result;
    }




}
